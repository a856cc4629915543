/*
 * Updates several issue lists and merges them into one issues.json. update runs a
 * SingleListProvider per URL and waits for all of them with Single.zip. It then uses their results
 * and the stored etags to decide whether the merged file must be rebuilt; consolidateEditionsFeed
 * does the rebuild on backgroundExecutor. Results reach the caller through a SingleSubject that
 * emits true when the merged file was rewritten and false when nothing changed.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor

/**
 * [EditionsProvider] for multiple lists. Downloads from each list and saves a single file. Access
 * to the files are provided by the passed [issuesJsonFileFactory] and [issuesOrgJsonFileFactory].
 */
internal class MultiListProvider(
        private val urlList: List<String>,
        private val downloadQueue: IUrlDownloadQueue,
        private val issuesEtagStore: IssuesEtagStore,
        private val issuesHashStore: IssuesHashStore,
        private val backgroundExecutor: Executor,
        private val issuesJsonFileFactory: () -> File?,
        private val issuesOrgJsonFileFactory: (String) -> File?
) : EditionsProvider {
    override fun update(): Single<Boolean> {
        val subject = SingleSubject.create<Boolean>()

        val providers = urlList.map { url ->
            SingleListProvider(
                    url = url,
                    downloadQueue = downloadQueue,
                    issuesEtagStore = issuesEtagStore,
                    issuesHashStore = issuesHashStore,
                    backgroundExecutor = backgroundExecutor,
                    issuesOrgJsonFileFactory = issuesOrgJsonFileFactory
            )
        }

        val singles = providers.map { provider -> provider.update() }

        Single.zip(singles) { results ->
            val anyIssueChanged = results.filterIsInstance<Boolean>().any { it }
            val feedIds = urlList.map(::urlToId)
            // The combined etag joins each feed's stored etag with "_" in urlList order and skips
            // feeds that have none, e.g. etags "a1" and "b2" give "a1_b2".
            val newEtag = feedIds.mapNotNull {
                issuesEtagStore.etagForFeedId(it)
            }.joinToString("_")
            // Consolidate when a feed changed, the combined etag differs or no etag is stored yet.
            if (anyIssueChanged || issuesEtagStore.etag != newEtag || issuesEtagStore.etag.isNullOrEmpty()) {
                consolidateEditionsFeed()
                        .success {
                            issuesEtagStore.etag = newEtag
                            subject.onSuccess(true)
                        }
                        .error {
                            // Clearing the etag makes the next update consolidate again, because a
                            // null etag always passes the check above.
                            issuesEtagStore.etag = null
                            subject.onError(it)
                        }
            } else {
                subject.onSuccess(false)
            }
        }.error(subject::onError)

        return subject
    }

    private fun consolidateEditionsFeed(): Single<Unit> {
        val subject = SingleSubject.create<Unit>()

        backgroundExecutor.execute {
            try {
                val issuesJsonFile = issuesJsonFileFactory()
                if (issuesJsonFile == null) {
                    subject.onError(Exception("could not get issues.json file"))
                    return@execute
                }

                // The merged output goes to a temp file in the same directory and only replaces
                // issues.json through the rename once it is fully written, so a failure part way
                // leaves the old file in place.
                val temp = File.createTempFile(
                        "temp-issues",
                        null,
                        issuesJsonFile.parentFile
                )
                val consolidator = FeedConsolidator(FileOutputStream(temp))
                consolidator.open()
                urlList.map(::urlToId)
                        .forEach { orgId ->
                            val path = issuesOrgJsonFileFactory(orgId)
                            // Feeds whose org file cannot be resolved are left out of the merge
                            // without an error.
                            if (path != null) {
                                consolidator.append(path)
                            }
                        }
                consolidator.close()
                // renameTo reports failure by returning false rather than throwing, so that case
                // is turned into an error here.
                val result = temp.renameTo(issuesJsonFile)
                if (result) {
                    subject.onSuccess(Unit)
                } else {
                    subject.onError(Exception("Unable to save merged issues to json file"))
                }
            } catch (ex: Exception) {
                subject.onError(ex)
            }
        }

        return subject
    }
}
