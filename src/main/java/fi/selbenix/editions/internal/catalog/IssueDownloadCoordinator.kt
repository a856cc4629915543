/*
 * Runs issue downloads one at a time through IssueDownloader and queues further requests in
 * arrival order. A Download registers its ProgressChangeHandler with the local broadcast manager
 * only when it starts. cleanDownload unregisters the handler, drops the entry and starts the next
 * queued download. The downloader's failure and no-entitlement callbacks, and cancel on the
 * returned Cancelable, all go through cleanDownload. downloadValuesFromMaggioIssue builds the
 * ContentValues the downloader receives.
 */
package fi.selbenix.editions.internal.catalog

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID

internal class IssueDownloadCoordinator(
    context: Context
) {
    private val issueDownloader = IssueDownloader.INSTANCE
    /**
     * Holds the running download; startDownload is only called while this is empty, so it has at
     * most one entry.
     */
    private val downloadingIssues: MutableMap<UUID, Download> = mutableMapOf()

    private val broadcastManager = LocalBroadcastManager.getInstance(context)
    private val queue: MutableList<Download> = mutableListOf()

    private fun cleanDownload(issueId: UUID) {
        downloadingIssues[issueId]?.let {
            broadcastManager.unregisterReceiver(it.progressChangeHandler)
            downloadingIssues.remove(issueId)
        }

        queue.find { it.uuid == issueId }?.let {
            broadcastManager.unregisterReceiver(it.progressChangeHandler)
            queue.remove(it)
        }

        // Removing the finished entry frees the single slot, so the next queued download starts
        // here.
        continueDownloads()
    }

    private fun continueDownloads() {
        if (downloadingIssues.isEmpty()) {
            val download = queue.firstOrNull()
            download?.let {
                queue.remove(it)
                startDownload(it)
            }
        }
    }

    private fun startDownload(download: Download) {
        broadcastManager.registerReceiver(
            download.progressChangeHandler,
            ProgressChangeHandler.progressFilter
        )
        downloadingIssues[download.uuid] = download
        issueDownloader.download(download.uuid, download.downloadValues, download.downloadCallbacks)
    }

    fun downloadIssue(issueID: UUID, downloadValues: ContentValues, listener: DownloadProgressListener): Cancelable {
        // A live request for the same issue returns the existing Download, and the new listener is
        // not attached to it; a canceled one is replaced by a fresh request.
        val download = downloadingIssues[issueID] ?: queue.find { it.uuid == issueID }
        if (download != null && !download.isCanceled) {
            return download
        }
        val progressChangeHandler = ProgressChangeHandler(issueID, listener) {
            cleanDownload(issueID)
        }

        val downloadCallbacks = object : IssueDownloader.DownloadCallbacks {
            // cleaned stops a second cleanDownload across the finish and no-entitlement callbacks;
            // onIssueReadyReceived records onIssueReady so the finish callback reports no failure.
            var cleaned = false
            var onIssueReadyReceived = false

            override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, error: Throwable?) {
                Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $error" }
                // After onIssueReady or a cancel this callback does nothing; otherwise it cleans
                // up and reports one failure, with a generic exception when error is null. It
                // checks notifiedError on the ProgressChangeHandler so that a failure already
                // marked there is not reported again.
                if (!onIssueReadyReceived && !cancelled) {
                    if (!cleaned) {
                        cleanDownload(uuid)
                        cleaned = true
                    }

                    if (!progressChangeHandler.notifiedError) {
                        progressChangeHandler.notifiedError = true
                        listener.editionDidFailDownload(uuid, error ?: Exception("Download completed with an unknown error"))
                    }
                }
            }

            override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
                Log.debug { "uuid: $uuid" }
                if (!cleaned) {
                    cleanDownload(uuid)
                    cleaned = true
                }
                listener.editionDidFailDownloadWithNoEntitlements(uuid)
            }

            override fun onIssueReady(uuid: UUID, openIntent: Intent?) {
                Log.debug { "uuid: $uuid" }
                onIssueReadyReceived = true
            }
        }
        val newDownload = Download(issueID, downloadValues, downloadCallbacks, progressChangeHandler) {
            // Cancels in the downloader, then frees the slot or queue entry so the next download
            // can start.
            issueDownloader.cancelDownload(issueID, false)
            cleanDownload(issueID)
        }
        // Starts at once only when nothing is running or waiting; otherwise the download joins the
        // end of the queue.
        if (downloadingIssues.isEmpty() && queue.isEmpty()) {
            startDownload(newDownload)
        } else {
            queue.add(newDownload)
        }

        if (downloadingIssues.isEmpty()) {
            continueDownloads()
        }
        return newDownload
    }

    class Download(
        val uuid: UUID,
        val downloadValues: ContentValues,
        val downloadCallbacks: IssueDownloader.DownloadCallbacks,
        val progressChangeHandler: ProgressChangeHandler,
        private val cancelFunction: () -> Unit
    ) : Cancelable {
        /**
         * Set by cancel and read by the coordinator, which treats a canceled request as absent.
         */
        override var isCanceled: Boolean = false
            private set

        override fun cancel() {
            isCanceled = true
            cancelFunction()
        }
    }

    interface DownloadProgressListener {
        fun editionWillStartDownload(editionId: UUID)

        fun editionDidDownload(editionId: UUID)

        fun editionDownloadProgress(
            editionId: UUID,
            progress: Float,
            downloadedBytes: Long,
            expectedTotalBytes: Long,
            isBeingPreparedForPresentation: Boolean
        )

        fun editionDidFailDownload(editionId: UUID, exception: Throwable?)

        fun editionDidFailDownloadWithNoEntitlements(editionId: UUID)
    }
}

/**
 * Copies the issue fields the downloader needs into ContentValues; two keys are literals and the
 * rest are MaggioIssue constants.
 */
fun downloadValuesFromMaggioIssue(issue: MaggioIssue): ContentValues {
    val values = ContentValues()
    values.put("package_version", issue.packageVersion)
    values.put("metadata_version", issue.metadataVersion)
    values.put(MaggioIssue.NAME, issue.name)
    values.put(MaggioIssue.PRODUCT_NAME, issue.productName)
    values.put(MaggioIssue.GUID, issue.guid)
    values.put(MaggioIssue.IS_AVAILABLE_FREE, issue.isAvailableFree)
    values.put(MaggioIssue.PRODUCT_TAG, issue.productTag)
    values.put(MaggioIssue.PRODUCT, issue.product)
    values.put(MaggioIssue.ORGANIZATION_TAG, issue.organizationTag)
    return values
}

// Returns null when there is no catalog or the catalog has no issue with this UUID.
fun downloadValuesFromUUID(uuid: UUID): ContentValues? {
    val issue = IssueCatalogHolder.issueCatalog?.issue(uuid) ?: return null
    return downloadValuesFromMaggioIssue(issue)
}
