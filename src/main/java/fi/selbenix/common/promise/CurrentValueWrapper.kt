package fi.selbenix.common.promise

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * A value provided by [ProviderCurrentValueWrapper] which becomes available at some point in time.
 */
interface CurrentValueWrapper<T : Any> {
    val observable: CurrentValueObservable<T>

    val value: T?
        get() = observable.value

    /**
     * Retrieve the value from a [Single], until it triggers [onSuccess].
     * Automatically disposed after the value is retrieved.
     */
    val single: Single<T>
        get() = observable
            .take(1)
            .singleOrError()

    /**
     * Retrieve the value as soon as it becomes available.
     * Automatically disposed after the value is retrieved.
     */
    fun last(block: (T) -> Unit) {
        // A value already present is delivered at once, with no subscription made.
        value?.let {
            block(it)
            return
        }

        // Otherwise the first emitted value is delivered through a one-element Single.
        single.subscribeBy(
            onSuccess = block,
        )
    }

    /**
     * Suspends until a value exists, and never resumes if none arrives.
     */
    suspend fun value(): T {
        return suspendCoroutine {
            last { value -> it.resume(value) }
        }
    }
}
