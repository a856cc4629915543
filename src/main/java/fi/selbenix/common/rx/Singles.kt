/*
 * Adapts RxJava Singles for callback-style code: a fire-and-forget zip over a list, a cached
 * Single fed by success and failure callbacks, and zips of two to seven Singles into pairs,
 * triples or tuple types.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.utils.Tuple4
import fi.selbenix.common.utils.Tuple5
import fi.selbenix.common.utils.Tuple6
import fi.selbenix.common.utils.Tuple7
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleSource
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import io.reactivex.functions.Function4
import io.reactivex.functions.Function5
import io.reactivex.functions.Function6
import io.reactivex.functions.Function7

object Singles {
    /**
     * Subscribes at once and keeps no Disposable; block gets the results in list order only if
     * every source succeeds, and an error has no consumer here.
     */
    fun all(singles: List<SingleSource<*>>, block: (Array<out Any?>) -> Unit) {
        Single.zip(singles) { block(it) }.subscribe()
    }

    /**
     * cache() runs the closure once, on first subscription, and replays its outcome to later
     * subscribers; the emitter drops calls after the first success or error.
     */
    fun<T : Any> fromClosure(closure: (successful: (T) -> Unit, failure: (Throwable) -> Unit) -> Unit): Single<T> =
            Single.create<T> { closure(it::onSuccess, it::onError) }.cache()


    /**
     * Each overload waits for all sources, fails on the first error, and fills the tuple in
     * argument order.
     */
    inline fun <T1, T2> zipToTuple(s1: Single<T1>, s2: Single<T2>) =
            Single.zip(s1, s2, BiFunction(::Pair))

    inline fun <T1, T2, T3> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>) =
            Single.zip(s1, s2, s3, Function3(::Triple))

    inline fun <T1, T2, T3, T4> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>, s4: Single<T4>) =
            Single.zip(s1, s2, s3, s4, Function4(::Tuple4))

    inline fun <T1, T2, T3, T4, T5> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>, s4: Single<T4>, s5: Single<T5>) =
            Single.zip(s1, s2, s3, s4, s5, Function5(::Tuple5))

    inline fun <T1, T2, T3, T4, T5, T6> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>, s4: Single<T4>, s5: Single<T5>, s6: Single<T6>) =
            Single.zip(s1, s2, s3, s4, s5, s6, Function6(::Tuple6))

    inline fun <T1, T2, T3, T4, T5, T6, T7> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>, s4: Single<T4>, s5: Single<T5>, s6: Single<T6>, s7: Single<T7>) =
            Single.zip(s1, s2, s3, s4, s5, s6, s7, Function7(::Tuple7))

}
