package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.common.Scopes
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch

internal class DownloadedEditionsManagerImpl(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val mainThreadExecutor: Executor,
) : DownloadedEditionsManager {
    /**
     * Runs synchronously on the caller's thread; completion is called only after every edition has
     * been reported, and per-edition directory cleanup is started without waiting for it to
     * finish.
     */
    override fun deleteAllDownloadedEditions(onDeletedEdition: (UUID) -> Unit, completion: () -> Unit) {
        IssueDownloader.deleteAllIssues(
            deleteTempDirectory = false,
        )

        // The list is read after deleteAllIssues, so it comes from whatever the provider still
        // reports as downloaded at that point.
        val downloadedEditions = downloadedEditionsProvider.downloadedEditions()

        for (edition in downloadedEditions) {
            val adContext = context
            val adManager = AdManagerHolder.adManager()

            IssueDownloader.cleanIssueDownloadDir(
                context = adContext,
                publicationId = edition.id.toString(),
                adManager = adManager,
                completion = null,
            )

            // Reported as deleted once cleanup has been started, not when it has finished.
            onDeletedEdition(edition.id)
        }

        completion()
    }

    override fun deleteEdition(editionId: UUID, completion: () -> Unit) {
        Scopes.main.launch {
            deleteEditionInCurrentContext(editionId, completion)
        }
    }

    // Starts the deletion on the main scope and returns the launched job without awaiting it
    suspend fun deleteEdition(editionId: UUID) = Scopes.main.launch {
        suspendCoroutine<Unit> { continuation ->
            deleteEditionInCurrentContext(editionId) {
                continuation.resume(Unit)
            }
        }
    }

    /**
     * Completion is posted to mainThreadExecutor, so callers get it on that executor even if the
     * cleanup callback fires elsewhere.
     */
    private fun deleteEditionInCurrentContext(editionId: UUID, completion: () -> Unit) {
        IssueDownloader.deleteIssue(editionId)

        val adContext = context
        val adManager = AdManagerHolder.adManager()

        IssueDownloader.cleanIssueDownloadDir(
            context = adContext,
            publicationId = editionId.toString(),
            adManager = adManager,
            completion = {
                mainThreadExecutor.execute {
                    completion()
                }
            },
        )
    }
}
