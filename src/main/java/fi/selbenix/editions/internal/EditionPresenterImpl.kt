/*
 * Starts edition downloads and opens downloaded editions in the reader. The download path hands
 * edition metadata as ContentValues to an IssueDownloadCoordinator and keeps the returned
 * Cancelable per edition id, so a second request returns the running operation. It also turns the
 * coordinator's id-based events into Edition-based listener calls. The open path checks
 * downloadedEditionsProvider, registers one callbacks object per id in issueDownloaderListeners to
 * reject overlapping opens, and asks IssueDownloader.INSTANCE for the reader intent. The page
 * overloads save a resume page in preferences before delegating, and a suspend variant wraps the
 * download in a continuation.
 */
package fi.selbenix.editions.internal

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.annotation.ColorInt
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.OpenError
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal class EditionPresenterImpl(
    context: Context,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    @param:ColorInt
    @get:ColorInt
    var spreadSelectionFrameColor: Int = 0x3B79BF,
) : EditionPresenter {

    private val prefs: SharedPreferences = AndroidVersionUtils.legacyPreferences(context)
    private val editionDownloadCoordinator: IssueDownloadCoordinator = IssueDownloadCoordinator(context)
    /**
     * An entry means an open of that edition is in progress; getOpenEditionIntent and openEdition
     * share this map, so each blocks the other for the same id.
     */
    private val issueDownloaderListeners: MutableMap<UUID, IssueDownloader.DownloadCallbacks> = mutableMapOf()
    /**
     * Entries are removed on success, failure or missing entitlement; a canceled operation can
     * stay here, and the isCanceled checks let a new download replace it.
     */
    private val downloadOperations: MutableMap<UUID, Cancelable> = mutableMapOf()

    /**
     * The same values are built for both downloading and opening; the id is stored in its string
     * form under "guid".
     */
    private fun downloadValuesFromEdition(edition: Edition): ContentValues {
        return ContentValues().apply {
            put("package_version", edition.packageVersion)
            put("metadata_version", edition.metadataVersion)
            put("name", edition.title)
            put("product_name", edition.productName)
            put("guid", edition.id.toString())
            put("is_available_free", edition.isFree)
            put("product_tag", edition.productTag)
            put("organization_tag", edition.organizationTag)
        }
    }

    override fun downloadEdition(edition: Edition, downloadProgressListener: DownloadProgressListener): Cancelable? {
        val editionId = edition.id

        // Check if the edition is already downloaded and ready to be presented.
        val onDiskEdition = onDiskEditionsProvider.onDiskEditions[editionId]
        // The running-download check comes before the on-disk check, so an active operation is
        // returned even when a copy is already on disk.
        val operation = downloadOperations[editionId]
        if (operation != null && !operation.isCanceled) {
            return operation // already downloading
        }
        // An on-disk edition that is not yet ready for presentation is downloaded again; a ready
        // one fails through the listener synchronously and null is returned.
        if (onDiskEdition != null && onDiskEdition.isReadyToBePreparedForPresentation) {
            downloadProgressListener.editionDidFailDownload(edition, Exception("Edition $editionId is already downloaded"))
            return null
        }

        // Adapts the coordinator's id-based events to the caller's Edition-based listener; every
        // terminal event drops the operation from downloadOperations.
        val editionDownloadProgressListener = object : IssueDownloadCoordinator.DownloadProgressListener {
            override fun editionWillStartDownload(id: UUID) {
                Log.debug { "edition id: $id" }
                downloadProgressListener.editionWillStartDownload(edition)
            }

            override fun editionDownloadProgress(
                id: UUID,
                progress: Float,
                downloadedBytes: Long,
                expectedTotalBytes: Long,
                isBeingPreparedForPresentation: Boolean,
            ) {
                Log.verbose {
                    "edition id: $id, progress: $progress, " +
                        "downloaded bytes: $downloadedBytes, expected total bytes: $expectedTotalBytes, " +
                        "is being prepared for presentation: $isBeingPreparedForPresentation"
                }
                // The caller's listener takes the preparation flag before the byte counts, the
                // reverse of the coordinator's order, so the arguments are reordered here.
                downloadProgressListener.editionDownloadProgress(
                    edition, progress, isBeingPreparedForPresentation, downloadedBytes, expectedTotalBytes,
                )
            }

            override fun editionDidDownload(id: UUID) {
                Log.debug { "edition id: $id" }
                // Removed before the refresh, so a download request made while the index refreshes
                // starts a new operation instead of getting this finished one.
                downloadOperations.remove(id)

                // on disk provider needs to refresh its edition index, to be able to return a valid OnDiskData
                onDiskEditionsProvider.refresh {
                    // Success is reported only from the refresh callback, so the listener runs
                    // after the on-disk index has been rebuilt.
                    downloadProgressListener.editionDidDownload(edition)
                }
            }

            override fun editionDidFailDownload(id: UUID, exception: Throwable?) {
                Log.debug { "edition id: $id, exception: $exception" }
                downloadOperations.remove(id)
                downloadProgressListener.editionDidFailDownload(edition, exception)
            }

            override fun editionDidFailDownloadWithNoEntitlements(id: UUID) {
                Log.debug { "edition id: $id" }
                downloadOperations.remove(id)
                downloadProgressListener.editionDidFailWithNoEntitlements(edition)
            }
        }

        val values = downloadValuesFromEdition(edition)
        val canceller = editionDownloadCoordinator.downloadIssue(editionId, values, editionDownloadProgressListener)
        // A null canceller means the coordinator did not start; nothing is tracked, so a later
        // call may try again.
        if (canceller == null) {
            downloadProgressListener.editionDidFailDownload(edition, Exception("Unable to start $editionId download"))
            return null
        }
        downloadOperations[editionId] = canceller
        return canceller
    }

    /**
     * Pages are stored zero-based under "lastPageIndex.<id>": page 5 stores 4, and page 0 or below
     * stores nothing, leaving any earlier value in place.
     */
    private fun storeCurrentPage(editionId: UUID, lastPageIndex: Int) {
        if (lastPageIndex > 0) {
            val editor = prefs.edit()
            editor.putInt("lastPageIndex.$editionId", lastPageIndex - 1)
            editor.apply()
        }
    }

    override fun getOpenEditionIntent(edition: Edition, onIntentReady: (Intent?, OpenError?) -> Unit) {
        val editionId = edition.id
        val editions: List<UUID> = downloadedEditionsProvider.downloadedEditions().map { it.id }
        // Only editions listed by downloadedEditionsProvider can be opened; others fail at once
        // without contacting the downloader.
        if (editions.contains(editionId).not()) {
            onIntentReady(null, OpenError.EDITION_NOT_DOWNLOADED)
            return
        }

        if (issueDownloaderListeners[editionId] != null) {
            onIntentReady(null, OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }

        val values = downloadValuesFromEdition(edition)

        val callbacks = object : IssueDownloader.DownloadCallbacks {
            // Set once onIssueReady has reported a result, so that onDownloadProcessFinished does
            // not report a second error afterwards.
            var onIssueReadyReceived: Boolean = false

            override fun onIssueReady(uuid: UUID, openIntent: Intent?) {
                Log.debug { "uuid: $uuid" }
                onIssueReadyReceived = true
                if (openIntent == null) {
                    Log.error("Unable to open issue.")
                    onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                } else {
                    // Extras are added to the intent the downloader returns before it is handed to
                    // the caller.
                    openIntent.putExtra("ProductTag", edition.productTag)
                    openIntent.putExtra("MaggioSpreadSelectionColor", spreadSelectionFrameColor)
                    onIntentReady(openIntent, null)
                }
                // Removal uses the uuid the downloader reports, which frees the edition for the
                // next open.
                issueDownloaderListeners.remove(uuid)
            }

            override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
                Log.debug { "uuid: $uuid" }
                onIntentReady(null, OpenError.EDITION_USER_NO_ACCESS)
                issueDownloaderListeners.remove(uuid)
            }

            override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, error: Throwable?) {
                Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $error" }
                // A process that ends without a ready intent and without cancellation is reported
                // as an opening error; a cancelled one gets no callback here.
                if (!onIssueReadyReceived && !cancelled) {
                    onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                    Log.error("Error opening edition: $error")
                }
                issueDownloaderListeners.remove(uuid)
            }
        }
        // Registered before the download call, so callbacks from the downloader find and remove
        // this entry.
        issueDownloaderListeners[editionId] = callbacks

        IssueDownloader.INSTANCE.download(editionId, values, callbacks)
    }

    override fun openEdition(edition: Edition, context: Context, onFinishedOpening: (OpenError?) -> Unit) {
        val editionId = edition.id
        val editions: List<UUID> = downloadedEditionsProvider.downloadedEditions().map { it.id }
        if (editions.contains(editionId).not()) {
            onFinishedOpening(OpenError.EDITION_NOT_DOWNLOADED)
            return
        }

        if (issueDownloaderListeners[editionId] != null) {
            onFinishedOpening(OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }

        val values = downloadValuesFromEdition(edition)

        // Same flow as getOpenEditionIntent, but the ready intent is launched here and only the
        // error or null is reported.
        val callbacks = object : IssueDownloader.DownloadCallbacks {
            var onIssueReadyReceived: Boolean = false

            override fun onIssueReady(uuid: UUID, openIntent: Intent?) {
                Log.debug { "uuid: $uuid" }
                onIssueReadyReceived = true
                if (openIntent == null) {
                    Log.error("Unable to open issue.")
                    onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                } else {
                    openIntent.putExtra("ProductTag", edition.productTag)
                    openIntent.putExtra("MaggioSpreadSelectionColor", spreadSelectionFrameColor)

                    // The given context may not be an activity, so the reader is started in a new task.
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // The activity is started before onFinishedOpening(null), so the caller learns
                    // of success after the launch request.
                    context.startActivity(openIntent)
                    onFinishedOpening(null)
                }
                issueDownloaderListeners.remove(uuid)
            }

            override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
                Log.debug { "uuid: $uuid" }
                onFinishedOpening(OpenError.EDITION_USER_NO_ACCESS)
                issueDownloaderListeners.remove(uuid)
            }

            override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, error: Throwable?) {
                Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $error" }
                // As in getOpenEditionIntent, a cancelled process ends without calling
                // onFinishedOpening.
                if (!onIssueReadyReceived && !cancelled) {
                    onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                    Log.error("Error opening edition: $error")
                }
                issueDownloaderListeners.remove(uuid)
            }
        }
        issueDownloaderListeners[editionId] = callbacks

        IssueDownloader.INSTANCE.download(editionId, values, callbacks)
    }

    override fun getOpenEditionIntent(edition: Edition, page: Int, onIntentReady: (Intent?, OpenError?) -> Unit) {
        // The page is saved before the download checks, so it stays stored even when the open then
        // fails, for example because the edition is not downloaded.
        storeCurrentPage(edition.id, page)
        getOpenEditionIntent(edition, onIntentReady)
    }

    override fun openEdition(edition: Edition, context: Context, page: Int, onFinishedOpening: (OpenError?) -> Unit) {
        // Same order as the intent overload: page saved first, then the normal open.
        storeCurrentPage(edition.id, page)
        openEdition(edition, context, onFinishedOpening)
    }

    /**
     * Suspends until the download ends. A download that is already running keeps its first
     * caller's listener, so this call resumes at once and waits for none of it. When the edition is
     * already on disk, or the download cannot start, the listener is called before the function
     * returns and the coroutine resumes with an exception.
     */
    suspend fun downloadEdition(edition: Edition) = suspendCoroutine<Unit> { continuation ->
        if (downloadOperations[edition.id]?.isCanceled == false) {
            // Resumes without waiting, because the running download keeps its own listener and
            // this call cannot observe its end.
            continuation.resume(Unit)
            return@suspendCoroutine
        }
        // Only the three terminal events touch the continuation; start and progress events are
        // ignored.
        downloadEdition(
            edition,
            object : DownloadProgressListener {
                override fun editionWillStartDownload(edition: Edition) {
                }

                override fun editionDownloadProgress(
                    edition: Edition,
                    progress: Float,
                    isBeingPreparedForPresentation: Boolean,
                    downloadedBytes: Long,
                    expectedTotalBytes: Long,
                ) {
                }

                override fun editionDidDownload(edition: Edition) {
                    // Reached after the on-disk index refresh, so the edition is indexed once the
                    // coroutine continues.
                    continuation.resume(Unit)
                }

                override fun editionDidFailDownload(edition: Edition, exception: Throwable?) {
                    // A null exception becomes a generic one, because resumeWithException needs a
                    // non-null Throwable.
                    continuation.resumeWithException(exception ?: Exception("Unknown error"))
                }

                override fun editionDidFailWithNoEntitlements(edition: Edition) {
                    // A missing entitlement is thrown as a plain Exception, so the coroutine
                    // caller cannot tell it from other failures by type.
                    continuation.resumeWithException(Exception("Fail with no entitlements"))
                }
            },
        )
    }
}
