/*
 * Wraps a callback-taking function as a lazy producer of outputs; nothing happens until run is
 * called, and each operator returns a new Effect that runs this one and reshapes its outputs.
 */
package fi.selbenix.common.reducerstore

import io.reactivex.Scheduler

class Effect<Output>(val run: (callback: (Output) -> Unit) -> Unit) {

    fun <B> map(f: (Output) -> B): Effect<B> =
        Effect { callback ->
            this.run { a -> callback(f(a)) }
        }

    /**
     * Outputs for which f returns null are dropped, so the callback may never fire.
     */
    fun <B> compactMap(f: (Output) -> B?): Effect<B> =
        Effect { callback ->
            this.run { a -> f(a)?.let(callback) }
        }

    fun <B> flatMap(f: (Output) -> Effect<B>): Effect<B> =
        Effect { callback ->
            this.run { a -> f(a).run(callback) }
        }

    fun receiveOn(scheduler: Scheduler): Effect<Output> =
        Effect { callback ->
            this.run { output ->
                scheduler.scheduleDirect {
                    callback(output)
                }
            }
        }

    companion object {
        fun <Action> action(action: Action): Effect<Action> =
            Effect { callback -> callback(action) }
    }
}
