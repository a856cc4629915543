/*
 * Sends local broadcasts that mark the start and end of a sync, carrying the sync type and, at the
 * end, a success flag and an optional status code. The start is sent at most once per instance,
 * and end broadcasts go out only after that start has been sent.
 */
package fi.selbenix.editions.internal.service

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

internal class SyncBroadcaster(
    private val localBroadcastManager: LocalBroadcastManager
) {
    companion object {
        const val DEFAULT_ACTION_PREFIX = "fi.selbenix.maggio.library.intent.action."
        const val DEFAULT_EXTRA_PREFIX = "fi.selbenix.maggio.library.intent.extra."
        const val ACTION_SYNC_START = DEFAULT_ACTION_PREFIX + "SYNC_START"

        const val ACTION_SYNC_END = DEFAULT_ACTION_PREFIX + "SYNC_END"
        const val EXTRA_SYNC_SUCCESS = DEFAULT_EXTRA_PREFIX + "SYNC_SUCCESS"

        const val SYNC_TYPE_ISSUES = 300

        const val EXTRA_SYNC_TYPE = DEFAULT_EXTRA_PREFIX + "SYNC_TYPE"
        const val EXTRA_SYNC_CODE = DEFAULT_EXTRA_PREFIX + "STATUS_CODE"

    }

    /**
     * Set by the first start broadcast and never cleared here, so later starts are suppressed
     * while every end call broadcasts.
     */
    private var syncNotified: Boolean = false


    fun broadcastEndSync(syncType: Int, success: Boolean, statusCode: Int? = null) {
        if (syncNotified) {
            val intent = Intent(ACTION_SYNC_END).apply {
                putExtra(EXTRA_SYNC_TYPE, syncType)
                putExtra(EXTRA_SYNC_SUCCESS, success)
                // The status-code extra is left out entirely when statusCode is null.
                statusCode?.let { putExtra(EXTRA_SYNC_CODE, it) }
            }
            localBroadcastManager.sendBroadcast(intent)
        }
    }

    fun broadcastStartSync(syncType: Int) {
        if (!syncNotified) {
            val intent = Intent(ACTION_SYNC_START).apply { putExtra(EXTRA_SYNC_TYPE, syncType) }
            localBroadcastManager.sendBroadcast(intent)
            syncNotified = true
        }
    }

}
