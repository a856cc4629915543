/*
 * Decorates a reducer so that each run also returns an extra effect, placed first in the list,
 * which logs or hands the action and resulting value to a callback.
 */
@file:JvmName("ReducerKt")

package fi.selbenix.common.reducerstore

import fi.selbenix.common.Log

fun <Value, Action> Reducer<Value, Action>.logging(): Reducer<Value, Action> =
    Reducer { value, action ->
        val (newValue, effects) = run(value, action)

        // Runs before the reducer's own effects
        val effect = Effect<Action> {
            // The callback is never invoked, so this effect feeds no action back.
            Log.debug(
                """Reducer run:
                    |Action: $action
                    |Value: $newValue
                    |------------------------------------------
                    """.trimMargin()
            )
        }

        // toMutableList copies, leaving the wrapped reducer's list untouched.
        newValue to effects.toMutableList().apply { add(0, effect) }
    }

fun <Value, Action> Reducer<Value, Action>.debug(f: (Action, Value) -> Unit) =
    Reducer<Value, Action> { value, action ->
        val (newValue, effects) = run(value, action)

        // f sees the value after the wrapped reducer ran, not the one passed in.
        val debugEffect = Effect<Action> { f(action, newValue) }

        newValue to effects.toMutableList().apply { add(0, debugEffect) }
    }
