/*
 * Deletes downloaded editions through the IssueDownloader singleton, using the injected provider
 * to learn which editions exist. The bulk delete runs synchronously on the caller's thread and
 * reports each deleted id before a final completion. A single delete is launched on Scopes.main:
 * it removes the issue and cleans its download directory, and the completion is posted through
 * mainThreadExecutor from the cleanup callback. The suspending overload waits for that same
 * completion before returning.
 */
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
     * onDeletedEdition fires once per edition the provider returns, in list order; completion
     * fires once at the end, even when the list is empty.
     */
    override fun deleteAllDownloadedEditions(onDeletedEdition: (UUID) -> Unit, completion: () -> Unit) {
        IssueDownloader.INSTANCE.deleteAllIssues(
            true,
        )

        val downloadedEditions = downloadedEditionsProvider.downloadedEditions()

        for (edition in downloadedEditions) {
            val adContext = context
            val adManager = AdManagerHolder.adManager()

            // Drops the edition from the on-disk state, so it is no longer reported as downloaded.
            IssueDownloader.INSTANCE.deleteIssue(edition.id)
            // A null last argument supplies no cleanup callback, so nothing here waits for the
            // directory cleanup to signal that it has finished.
            IssueDownloader.INSTANCE.cleanIssueDownloadDir(
                adContext,
                edition.id.toString(),
                adManager,
                null,
            )

            onDeletedEdition(edition.id)
        }

        completion()
    }

    /**
     * Returns at once; completion runs later via mainThreadExecutor.
     */
    override fun deleteEdition(editionId: UUID, completion: () -> Unit) {
        Scopes.main.launch {
            deleteEditionInCurrentContext(editionId, completion)
        }
    }

    // Runs the deletion on the main scope and returns once it has finished
    suspend fun deleteEdition(editionId: UUID) = Scopes.main.launch {
        // The launched job ends only when the completion resumes the continuation, so join()
        // suspends the caller until the main-thread completion has run.
        suspendCoroutine<Unit> { continuation ->
            deleteEditionInCurrentContext(editionId) {
                continuation.resume(Unit)
            }
        }
    }.join()

    /**
     * Does no dispatching itself; completion is re-posted to mainThreadExecutor whatever thread
     * the cleanup callback arrives on.
     */
    private fun deleteEditionInCurrentContext(editionId: UUID, completion: () -> Unit) {
        IssueDownloader.INSTANCE.deleteIssue(editionId)

        val adContext = context
        val adManager = AdManagerHolder.adManager()

        IssueDownloader.INSTANCE.cleanIssueDownloadDir(
            adContext,
            editionId.toString(),
            adManager,
        ) {
            mainThreadExecutor.execute {
                completion()
            }
        }
    }
}
