package fi.selbenix.common.promise

import fi.selbenix.common.rx.ignoreDisposable
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

/**
 * A single that has a value right now, or eventually, depending on the time that [set] is called.
 * Wraps a [SingleSubject] but exposes a simpler one-time set and get version.
 */
class ProviderSingleWrapper<T : Any> {

    private val singleSubject: SingleSubject<T> = SingleSubject.create()

    val single: Single<T> = singleSubject
    /**
     * Returns null only while nothing has been set.
     */
    fun get(): T? {
        return if (singleSubject.hasValue()) {
            return singleSubject.blockingGet()
        } else {
            null
        }
    }

    /**
     * The block runs only when nothing is set yet, and its result becomes the permanent value.
     */
    fun getOrSet(setterBlock: () -> T): T {
        return get() ?: setterBlock().also { set(it) }
    }

    fun isSet(): Boolean = singleSubject.hasValue()

    /**
     * The block runs once, at once if already set or else when set is called.
     */
    fun get(block: (T) -> Unit) {
        singleSubject.subscribe { value ->
            block(value)
        }.ignoreDisposable()
    }

    /**
     * Only the first call takes effect, because later onSuccess calls are ignored.
     */
    fun set(value: T) {
        singleSubject.onSuccess(value)
    }
}
