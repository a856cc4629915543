package fi.selbenix.common.promise

import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject

/**
 * Sets a value to a [CurrentValueWrapper] which may or may not be available at the time.
 */
class ProviderCurrentValueWrapper<T : Any> : CurrentValueWrapper<T> {
    /**
     * Empty until the first update, so value stays null and single waits.
     */
    private val subject = BehaviorSubject.create<T>()

    override val observable: CurrentValueObservable<T>
        get() = CurrentValueObservable(subject)

    /**
     * Each update replaces the current value and is emitted to all observers.
     */
    fun update(value: T) {
        subject.onNext(value)
    }
}
