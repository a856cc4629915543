/*
 * Builds one issues-list URL per org from the template and hands them to a MultiListProvider,
 * which downloads each list and merges them into a single issues.json. The storage location is
 * read through storageLocationProvider each time a file is needed, not at construction. While an
 * update is pending, callers of update share one stored Single rather than starting parallel
 * downloads.
 */
package fi.selbenix.editions.internal.provider

import android.content.Context

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.always
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.util.DataStorage
import io.reactivex.Single

import java.util.concurrent.Executor

/**
 * Downloads the latest issues.json file to the shared file location provided by
 * [fi.selbenix.editions.internal.util.DataStorage.issuesJsonFile].
 */
internal class EditionsListProvider(val context: Context,
                                    private val editionsIssueListUrlTemplate: String,
                                    private val editionOrgs: List<String>,
                                    private val downloadQueue: IUrlDownloadQueue,
                                    private val issuesEtagStore: IssuesEtagStore,
                                    private val issuesHashStore: IssuesHashStore,
                                    private val backgroundExecutor: Executor,
                                    private val storageLocationProvider: () -> StorageOption) : EditionsProvider {
    init {
        // An empty org list is only logged; construction goes on and the provider ends up with no
        // URLs.
        if (editionOrgs.isEmpty()) {
            Log.error("'editions_orgs' can't be empty")
        }
    }

    /**
     * Holds the update in progress; the callback registered with always sets it back to null.
     */
    private var single: Single<Boolean>? = null
    /**
     * Each org replaces every "{{org}}" in the template, e.g. org "abc" with template
     * "x/{{org}}.json" gives "x/abc.json".
     */
    private val provider = MultiListProvider(
            urlList = editionOrgs.map { org ->
                editionsIssueListUrlTemplate.replace("{{org}}", org)
            },
            downloadQueue = downloadQueue,
            issuesEtagStore = issuesEtagStore,
            issuesHashStore = issuesHashStore,
            backgroundExecutor = backgroundExecutor,
            issuesJsonFileFactory = {
                DataStorage.issuesJsonFile(context, storageLocationProvider())
            },
            issuesOrgJsonFileFactory = { org ->
                DataStorage.issuesJsonFile(context, org, storageLocationProvider())
            }
    )

    override fun update(): Single<Boolean> {
        // Returns the stored Single when one exists; otherwise it starts a new update, registers
        // the callback that clears the field, then stores the new Single.
        return single ?: provider.update().also { single ->
            single.always { _, _ ->
                this.single = null
            }
            this.single = single
        }
    }
}

/**
 * A feed id is the SHA-256 hash of the feed URL; MultiListProvider uses it as the key for per-feed
 * etags and to resolve each feed's org file.
 */
internal fun urlToId(url: String): String {
    return Helpers.sha256Hash(url)
}
