/*
 * Declares how editions are downloaded and opened, either launched directly from a Context or
 * returned as an Intent for the caller to start.
 */
package fi.selbenix.editions

import android.content.Context
import android.content.Intent
import fi.selbenix.common.interfaces.Cancelable

/**
 * Opening reports failures through the callback as a nullable OpenError rather than throwing.
 */
interface EditionPresenter {

    /**
     * Progress goes to the listener; the Cancelable is nullable, so callers must handle getting no
     * handle back.
     */
    fun downloadEdition(edition: Edition, downloadProgressListener: DownloadProgressListener): Cancelable?

    fun openEdition(edition: Edition, context: Context, onFinishedOpening: (OpenError?) -> Unit)

    /**
     * Overload that also takes a page to open the edition at.
     */
    fun openEdition(edition: Edition, context: Context, page: Int, onFinishedOpening: (OpenError?) -> Unit)

    /**
     * Builds the Intent instead of launching it; the callback gets a nullable Intent with a
     * nullable OpenError.
     */
    fun getOpenEditionIntent(edition: Edition, onIntentReady: (intent: Intent?, error: OpenError?) -> Unit)

    fun getOpenEditionIntent(edition: Edition, page: Int, onIntentReady: (intent: Intent?, error: OpenError?) -> Unit)
}
