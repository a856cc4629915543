package fi.selbenix.common.rx

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * Read-only view of a BehaviorSubject, so callers can read and observe the current value but
 * cannot push new ones.
 */
class CurrentValueObservable<T : Any> internal constructor(private val behaviorSubject: BehaviorSubject<T>) : Observable<T>() {
    val hasValue: Boolean
        get() = behaviorSubject.hasValue()
    
    val value: T?
        get() = behaviorSubject.value
    
    override fun subscribeActual(observer: Observer<in T>) {
        behaviorSubject.subscribe(observer)
    }
}
