/*
 * Holds the current value and feeds each sent action through the reducer, then publishes the old
 * and new values and runs the returned effects. Actions emitted by those effects re-enter send
 * recursively. When a looper is given, send asserts that it is called on that looper.
 */
package fi.selbenix.common.reducerstore

import android.os.Looper

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ReducerStore<Value, Action>(
    private val initialValue: Value,
    private val reducer: Reducer<Value, Action>,
    private val requiredLooper: Looper? = null,
    private var value: Value = initialValue,
    private val valuePublisher: PublishSubject<StoreValueChange<Value>> = PublishSubject.create()
) {

    private fun updateValue(value: Value) {
        // Publishing happens before assignment, so subscribers reading currentValue during onNext
        // still see the old value.
        valuePublisher.onNext(StoreValueChange(this.value, value))
        this.value = value
    }

    val currentValue: Value
        get() = value

    val valueObservable: Observable<StoreValueChange<Value>>
        get() = valuePublisher

    fun send(action: Action) {
        if (requiredLooper != null && Looper.myLooper() != requiredLooper) {
            throw AssertionError("Wrong looper: Expected $requiredLooper, got ${Looper.myLooper()}))")
        }

        val (newValue, effects) = reducer.run(value, action)

        // The value is updated before effects run, so actions they send synchronously reduce from
        // the new value.
        updateValue(newValue)

        // Actions produced by effects are fed back into the store
        effects.forEach { effect ->
            effect.run(::send)
        }
    }
}
