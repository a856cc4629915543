package fi.selbenix.common.promise

import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject

/**
 * A value (can be updated later) provided to a [CurrentValueWrapper] which is available right now.
 */
class ProviderCurrentNotNullValueWrapper<T : Any>(value: T) : CurrentValueWrapper<T> {
    private val subject: BehaviorSubject<T> = BehaviorSubject.create()

    /**
     * Emitting in init guarantees the subject holds a value before any read.
     */
    init {
        update(value)
    }

    override val observable: CurrentValueObservable<T>
        get() = CurrentValueObservable(subject)

    /**
     * Never null, because the constructor always emits a value.
     */
    override val value: T
        get() = subject.value!! // Cannot be null because this is a `T : Any`

    fun update(value: T) {
        subject.onNext(value)
    }
}
