/*
 * Shows ReducerStore passing an action through a Reducer that returns a new state and a list of
 * effects, whose actions are sent back into the store. Load sets loading and yields an effect that
 * produces Loaded, which clears loading and stores the items. All of this finishes within one send
 * call, since the assertions follow it without waiting. The debug wrapper sees every action,
 * including the one from the effect, and valueObservable reports each change with its old value.
 */
package fi.selbenix.common.reducerstore

import org.junit.Assert.assertEquals
import org.junit.Test

class ReducerStoreTest {
    private sealed class Action {
        object Load : Action()
        data class Loaded(val items: List<String>) : Action()
    }

    private data class State(val loading: Boolean = false, val items: List<String> = emptyList())

    @Test
    fun actionsReduceTheValueAndEffectsFeedActionsBack() {
        val reducer = Reducer<State, Action> { state, action ->
            when (action) {
                Action.Load -> state.copy(loading = true) to
                    listOf(Effect.action(listOf("a", "b")).map<Action> { Action.Loaded(it) })
                is Action.Loaded -> state.copy(loading = false, items = action.items) to emptyList()
            }
        }
        val seen = mutableListOf<Action>()
        val store = ReducerStore(State(), reducer.debug { action, _ -> seen += action })
        val changes = mutableListOf<StoreValueChange<State>>()
        store.valueObservable.subscribe { changes += it }

        store.send(Action.Load)

        assertEquals(State(items = listOf("a", "b")), store.currentValue)
        assertEquals(listOf(State(), State(loading = true)), changes.map { it.old })
        assertEquals(listOf(Action.Load, Action.Loaded(listOf("a", "b"))), seen)
    }
}
