/*
 * Wraps a BehaviorSubject as a plain Observable whose latest value can be read synchronously,
 * while each subscription is forwarded straight to the subject.
 */
package fi.selbenix.common.rx

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.subjects.BehaviorSubject

class CurrentValueObservable<T : Any> internal constructor(private val behaviorSubject: BehaviorSubject<T>) : Observable<T>() {
    val hasValue: Boolean
        get() = behaviorSubject.hasValue()
    
    val value: T?
        get() = behaviorSubject.value
    
    override fun subscribeActual(observer: Observer<in T>) {
        behaviorSubject.subscribe(observer)
    }
}
