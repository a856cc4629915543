package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.ignoreDisposable
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

/**
 * A single wrapper for an optional value.
 */
class ProviderSingleOptionalWrapper<T> {

    /**
     * Optional lets a null value count as set, unlike an empty subject.
     */
    private var singleSubject: SingleSubject<Optional<T>> = SingleSubject.create()

    /** Returns the underlying Single, be warned, this can emit Optional{null} if set(null) was called so this will be nullable! */
    val single: Single<Optional<T>> = singleSubject

    /**
     * Returns null both when nothing is set and when null was set; use isSet to tell them apart.
     */
    fun get(): T? {
        return if (singleSubject.hasValue()) {
            // This does not block, because hasValue has just confirmed a value is present.
            return singleSubject.blockingGet().value
        } else {
            null
        }
    }

    /**
     * If null was set, the stored null is returned and the block does not run again.
     */
    fun getOrSet(setterBlock: () -> T): T? {
        return if (isSet()) get() else setterBlock().also { set(it) }
    }

    fun isSet(): Boolean = singleSubject.hasValue()

    fun get(block: (T?) -> Unit) {
        singleSubject.subscribe { result: Optional<T> ->
            block(result.value)
        }.ignoreDisposable()
    }

    /**
     * Only the first set takes effect; a SingleSubject ignores later onSuccess calls.
     */
    fun set(value: T?) {
        singleSubject.onSuccess(Optional(value))
    }
}
