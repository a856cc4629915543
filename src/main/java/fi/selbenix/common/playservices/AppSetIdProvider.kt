/*
 * Requests the Play services App Set ID and wraps it in an RxJava Single that never signals an
 * error, because a failed task or a thrown exception both produce AppSetInfo.empty(). The result
 * is observed on UiScheduler.scheduler.
 */
package fi.selbenix.common.playservices

import android.content.Context
import com.google.android.gms.appset.AppSet
import fi.selbenix.common.rx.UiScheduler
import io.reactivex.Single

object AppSetIdProvider {
    fun appSetIdentifier(context: Context): Single<AppSetInfo> {
        return Single
            .create<AppSetInfo> { emitter ->
                val appSetIdClient = AppSet.getClient(context)

                appSetIdClient.appSetIdInfo.let {
                    // On success the id and the scope are copied unchanged.
                    it.addOnSuccessListener { appSetIdInfo ->
                        emitter.onSuccess(
                            AppSetInfo(appSetIdInfo.id, appSetIdInfo.scope),
                        )
                    }
                    it.addOnFailureListener {
                        emitter.onSuccess(AppSetInfo.empty())
                    }
                }
            }
            .onErrorReturn { AppSetInfo.empty() }
            .observeOn(UiScheduler.scheduler)
    }
}
