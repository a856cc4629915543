/*
 * Adapts the callback-based TokenProvider.token into an RxJava Single that emits the token wrapped
 * in Optional.
 */
package fi.selbenix.common.extensions

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.shared.TokenProvider
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

fun TokenProvider.token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger): Single<Optional<String>> {
    // The request is made on the UI executor at subscription time. If the callback never fires,
    // the Single never completes.
    return Single.create<Optional<String>> { emitter ->
        this@token.token(reason, trigger) {
            emitter.onSuccess(Optional(it))
        }
    }.subscribeOn(Schedulers.from(ExecutorPool.uiExecutor))
}
