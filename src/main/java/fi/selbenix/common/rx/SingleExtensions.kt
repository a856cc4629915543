/*
 * Bridges RxJava Singles to callbacks and coroutines in both directions. always, error and success
 * each start their own subscription and return the same Single, so a cold source runs once per
 * call. coroutineSingle runs the suspend block once per subscriber and cancels that job on
 * dispose. valueOrThrow and valueResult await a Single and dispose their subscription if the
 * coroutine is cancelled.
 */
package fi.selbenix.common.rx

import android.annotation.SuppressLint
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.subjects.SingleSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

@SuppressLint("CheckResult")
inline fun <T : Any> Single<T>.always(crossinline body: (value: T?, e: Throwable?) -> Unit): Single<T> {
    subscribe { t, e -> body(t, e) }
    return this
}

@SuppressLint("CheckResult")
inline fun <T : Any> Single<T>.error(crossinline body: (e: Throwable) -> Unit): Single<T> {
    subscribe { _, e -> e?.let(body) }
    return this
}

@SuppressLint("CheckResult")
inline fun <T : Any> Single<T>.success(crossinline body: (value: T) -> Unit): Single<T> {
    subscribe { t, _ -> t?.let(body) }
    return this
}

fun <T : Any> coroutineSingle(scope: CoroutineScope, block: suspend CoroutineScope.() -> T): Single<T> {
    // defer gives each subscriber its own job variable, so separate subscriptions never share or
    // cancel each other's coroutine.
    return Single.defer<T> {
        var job: Job? = null
        Single.create<T> { emitter ->
            job = scope.launch {
                try {
                    // Both guarded emits skip a result or error that arrives after the subscriber
                    // has disposed.
                    emitter.onSuccessIfNotDisposed(block())
                } catch (exception: Throwable) {
                    emitter.onErrorIfNotDisposed(exception)
                }
            }
        }.doOnDispose { job?.cancel() }.doFinally { job = null }
    }
}

fun <T : Any> SingleSubject<T>.isCompleted(): Boolean {
    // True once the subject has finished, either with a value or with an error.
    return this.hasValue() || this.hasThrowable()
}

fun <T> SingleEmitter<T>.onErrorIfNotDisposed(error: Throwable) {
    if (!isDisposed) {
        onError(error)
    }
}

fun <T : Any> SingleEmitter<T>.onSuccessIfNotDisposed(value: T) {
    if (!isDisposed) {
        onSuccess(value)
    }
}

suspend inline fun <T : Any> Single<T>.valueOrThrow(): T = suspendCancellableCoroutine { continuation ->
    val disposable = subscribe(continuation::resume, continuation::resumeWithException)
    continuation.invokeOnCancellation { disposable.dispose() }
}

suspend fun <T : Any> Single<T>.valueResult(): Result<T> = suspendCancellableCoroutine { continuation ->
    val disposable = subscribe(
        { continuation.resume(Result.success(it)) },
        { continuation.resume(Result.failure(it)) },
    )
    continuation.invokeOnCancellation { disposable.dispose() }
}
