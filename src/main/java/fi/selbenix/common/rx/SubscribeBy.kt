package fi.selbenix.common.rx

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.plugins.RxJavaPlugins

/**
 * Shared default for onError, so that an unhandled error goes to the global RxJavaPlugins error
 * hook instead of being dropped.
 */
private val onErrorMissing: (Throwable) -> Unit = { RxJavaPlugins.onError(it) }

/**
 * Subscribes with named lambdas; an error with no onError goes to RxJavaPlugins.
 */
fun <T : Any> Single<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorMissing,
    onSuccess: (T) -> Unit = {}
): Disposable = subscribe({ onSuccess(it) }, { onError(it) })

/**
 * Subscribes with named lambdas; an error with no onError goes to RxJavaPlugins.
 */
fun <T : Any> Observable<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorMissing,
    onComplete: () -> Unit = {},
    onNext: (T) -> Unit = {}
): Disposable = subscribe({ onNext(it) }, { onError(it) }, { onComplete() })
