package fi.selbenix.editions

import android.content.Context
import android.content.Intent
import fi.selbenix.common.interfaces.Cancelable

/**
 * Opening reports failures through the callback as a nullable Throwable rather than throwing.
 */
interface EditionPresenter {

    fun downloadEdition(edition: Edition, downloadProgressListener: DownloadProgressListener): Cancelable

    fun openEdition(edition: Edition, context: Context, onFinishedOpening: (Throwable?) -> Unit)

    /**
     * Same as the overload above, but opens at the given page.
     */
    fun openEdition(edition: Edition, context: Context, page: Int, onFinishedOpening: (Throwable?) -> Unit)

    fun getOpenEditionIntent(edition: Edition, onIntentReady: (intent: Intent?, error: Throwable?) -> Unit)

    /**
     * Exactly one of intent or error is expected to be non-null in onIntentReady.
     */
    fun getOpenEditionIntent(edition: Edition, page: Int, onIntentReady: (intent: Intent?, error: Throwable?) -> Unit)
}
