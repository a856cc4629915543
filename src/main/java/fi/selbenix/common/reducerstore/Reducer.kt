/*
 * Holds a function that turns a value and an action into the next value plus effects.
 */
package fi.selbenix.common.reducerstore

class Reducer<Value, Action>(val run: (Value, Action) -> Pair<Value, List<Effect<Action>>>)
