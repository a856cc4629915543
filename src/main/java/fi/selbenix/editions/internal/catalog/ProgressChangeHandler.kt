/*
 * Listens for IssueDownloader broadcasts, acts only on those for one issue, and turns them into
 * DownloadProgressListener callbacks. It carries the expected total byte count from one progress
 * broadcast to the next. Error, ready and stopped broadcasts run the downloadEnded callback and
 * clear that count. progressFilter lists the six actions this receiver should be registered for.
 */
package fi.selbenix.editions.internal.catalog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID

internal class ProgressChangeHandler(
    private val issueId: UUID,
    private val listener: IssueDownloadCoordinator.DownloadProgressListener,
    private val downloadEnded: () -> Unit
) : BroadcastReceiver() {

    /**
     * Latched from the first positive total seen in a download, so totals of 5000 then 6000 are
     * both reported as 5000; reset to 0 on start, completion and end.
     */
    private var expectedTotalBytes: Long = 0

    /**
     * Set after the first error report and never cleared here, so any later error broadcast to
     * this instance is not passed on.
     */
    var notifiedError = false

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Throws if the extra is missing or malformed, since UUID.fromString rejects null and
        // non-UUID text.
        val uuid = UUID.fromString(intent.getStringExtra(IssueDownloader.EXTRA_UUID))
        // Ignoring other issues' broadcasts lets several handlers listen for the same actions.
        if (issueId != uuid) return

        Log.verbose { "issue id: $uuid, action: $action" }

        when (action) {
            IssueDownloader.ACTION_DOWNLOAD_COMPLETED -> {
                // Completion reports full progress, with the latched total as both current and
                // expected bytes, and the final flag set.
                listener.editionDownloadProgress(
                    uuid,
                    1f,
                    expectedTotalBytes,
                    expectedTotalBytes,
                    true
                )
                expectedTotalBytes = 0
            }

            IssueDownloader.ACTION_DOWNLOAD_STARTING -> {
                expectedTotalBytes = 0
                listener.editionWillStartDownload(uuid)
            }

            IssueDownloader.ACTION_DOWNLOAD_PROGRESS_CHANGE -> {
                // The progress extra is treated as a percentage, so 45 is reported as 0.45.
                val progress = intent.getIntExtra(IssueDownloader.EXTRA_PROGRESS, 0)
                val currentBytes =
                    intent.getFloatExtra(IssueDownloader.EXTRA_PROGRESS_DOWNLOADED_BYTES, 0f)
                val totalBytes =
                    intent.getFloatExtra(IssueDownloader.EXTRA_PROGRESS_EXPECTED_BYTES, 0f)
                if (expectedTotalBytes == 0L && totalBytes > 0) {
                    expectedTotalBytes = totalBytes.toLong()
                }

                listener.editionDownloadProgress(
                    uuid,
                    progress / 100f,
                    currentBytes.toLong(),
                    expectedTotalBytes,
                    false
                )
            }

            IssueDownloader.ACTION_ERROR -> {
                // The end callback runs before the listener is told of the failure.
                onDownloadEnded()
                // A missing or blank message gives a null exception rather than one with empty
                // text.
                val extrasMessage = intent.getStringExtra(IssueDownloader.EXTRA_MESSAGE)
                    .ifNotNullOrBlank()
                    ?.let(::Exception)

                // The failure is reported only once, with or without a message.
                if (!notifiedError) {
                    listener.editionDidFailDownload(uuid, extrasMessage)
                    notifiedError = true
                }
            }

            IssueDownloader.ACTION_ISSUE_READY -> {
                // As with errors, the end callback runs before the success callback.
                onDownloadEnded()
                listener.editionDidDownload(uuid)
            }

            IssueDownloader.ACTION_STOPPED -> {
                onDownloadEnded()
            }
        }
    }

    /**
     * Shared by the error, ready and stopped branches so each one ends the download the same way.
     */
    private fun onDownloadEnded() {
        downloadEnded()
        expectedTotalBytes = 0
    }

    companion object {
        /**
         * Builds a new filter on each access, covering exactly the six actions handled in
         * onReceive.
         */
        @JvmStatic
        val progressFilter: IntentFilter
            get() = IntentFilter(IssueDownloader.ACTION_DOWNLOAD_PROGRESS_CHANGE).apply {
                addAction(IssueDownloader.ACTION_ERROR)
                addAction(IssueDownloader.ACTION_ISSUE_READY)
                addAction(IssueDownloader.ACTION_STOPPED)
                addAction(IssueDownloader.ACTION_DOWNLOAD_STARTING)
                addAction(IssueDownloader.ACTION_DOWNLOAD_COMPLETED)
            }
    }
}
