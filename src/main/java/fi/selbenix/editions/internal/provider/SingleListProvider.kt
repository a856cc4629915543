/*
 * Keeps a local copy of one remote JSON catalog up to date and reports through a Single whether
 * the stored file changed. When a hash from an earlier download is stored, it requests a diff at
 * the feed URL plus /diff/<hash> and patches the saved file. Otherwise, or after any diff failure,
 * it downloads the full catalog using the stored etag. Download callbacks hand responses to the
 * background executor, which writes the file and then updates the hash and etag stores. Clearing
 * both stores before restarting makes the retry take the full path, because update picks its
 * branch only by whether a hash is stored.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.io.configureUrlDownload
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * Provider that manages downloading a single remote JSON catalog file.
 *
 * Download file (with diff cache support) is stored / tracked via id extracted from provided URL.
 */
internal class SingleListProvider(
    private val url: String,
    private val downloadQueue: IUrlDownloadQueue,
    private val issuesEtagStore: IssuesEtagStore,
    private val issuesHashStore: IssuesHashStore,
    private val backgroundExecutor: Executor,
    private val issuesOrgJsonFileFactory: (String) -> File?,
) : EditionsProvider {

    /**
     * feedId keys the file factory and both stores, so all saved state for this provider is tied
     * to its URL.
     */
    private val feedId = urlToId(url = url)

    /**
     * Returns the catalog's issues_hash for later diff requests. It gives null when the body is
     * empty, is not JSON or lacks the key, and a null hash makes the next update use a full
     * download.
     */
    private fun getIssuesHash(download: URLDownload): String? {
        val downloadedBytes = download.downloadedBytes
        if (downloadedBytes.isEmpty()) return null

        return try {
            JSONObject(download.getResponseAsUTF8String()).let {
                if (!it.has("issues_hash")) null else it.getString("issues_hash")
            }
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    /**
     * Tells a diff body from a full catalog: JSON with issues_hash but no issues counts as a diff.
     * For example, {"issues_hash":"x"} gives true and {"issues":[],"issues_hash":"x"} gives false.
     * Parse errors are logged and give false.
     */
    private fun isDiffResponse(download: URLDownload): Boolean {
        val downloadedBytes = download.downloadedBytes
        if (downloadedBytes.isEmpty()) return false

        return try {
            val jsonObject = JSONObject(download.getResponseAsUTF8String())
            // a response with full issue data is not a diff, even if it carries a hash
            if (jsonObject.has("issues")) {
                false
            } else {
                jsonObject.has("issues_hash")
            }
        } catch (e: Exception) {
            Log.error(e)
            false
        }
    }

    /**
     * Patches the saved catalog on the executor. After the cancel check, every failure (non-200
     * status, empty or unparseable body, no file, no existing data, failed apply or save) falls
     * back to retryWithFullDownload rather than an error, so the same Single completes from the
     * full path.
     */
    private fun processDiffDownload(
        download: URLDownload,
        single: SingleSubject<Boolean>,
    ) {
        backgroundExecutor.execute {
            if (download.isCanceled) {
                single.onError(Exception("download cancelled"))
                return@execute
            }

            if (download.httpStatusCode != 200) {
                retryWithFullDownload(single = single)
                return@execute
            }

            val downloadedBytes = download.downloadedBytes
            if (downloadedBytes.isEmpty()) {
                retryWithFullDownload(single = single)
                return@execute
            }

            val stringData = download.getResponseAsUTF8String()
            val catalogDiff = CatalogDiff.fromData(stringData) ?: run {
                retryWithFullDownload(single = single)
                return@execute
            }

            // A diff with no changes leaves the file, hash and etag untouched and reports false.
            if (!catalogDiff.containsChanges) {
                single.onSuccess(false)
                return@execute
            }

            val targetFile = issuesOrgJsonFileFactory(feedId) ?: run {
                retryWithFullDownload(single = single)
                return@execute
            }

            val existingData = Helpers.loadStringFromDisk(targetFile) ?: run {
                retryWithFullDownload(single = single)
                return@execute
            }

            applyDiffToCatalog(
                existingCatalogData = existingData,
                diffDownload = download,
                catalogDiff = catalogDiff,
            ).success {
                // The hash and etag are stored only after the patched catalog is written, so the
                // stores never describe a file that was not saved.
                if (Helpers.saveStringToDisk(targetFile, it)) {
                    issuesHashStore.saveIssuesHashForFeedId(feedId, catalogDiff.issuesHash)
                    issuesEtagStore.saveEtagForFeedId(feedId, download.etag)
                    single.onSuccess(true)
                    Log.debug("diff applied with success to $feedId")
                } else {
                    retryWithFullDownload(single = single)
                }
            }.error {
                retryWithFullDownload(single = single)
            }
        }
    }

    /**
     * Stores a full catalog response. A 304 with no body counts as unchanged. An empty body with
     * any other status clears the etag and hash so that the next request is unconditional.
     */
    private fun processFullDownload(
        download: URLDownload,
        single: SingleSubject<Boolean>,
    ) {
        backgroundExecutor.execute {
            if (download.isCanceled) {
                single.onError(Exception("download cancelled"))
                return@execute
            }

            val code = download.httpStatusCode
            val downloadedBytes = download.downloadedBytes
            if (downloadedBytes.isEmpty() && code != 304) {
                issuesEtagStore.saveEtagForFeedId(feedId, null)
                issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                single.onError(Exception("download is empty"))
                return@execute
            }

            if (code == 200) {
                val file = issuesOrgJsonFileFactory(feedId)
                if (file == null) {
                    single.onError(Exception("Unable to access issues json file for feed: $url"))
                    issuesEtagStore.saveEtagForFeedId(feedId, null)
                    issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                    return@execute
                }

                // The hash is read from the in-memory body before saving. If it is null, it is
                // stored as null and the next update falls back to a full download.
                val issuesHash = getIssuesHash(download)
                if (Helpers.saveBytesToDisk(file, downloadedBytes)) {
                    single.onSuccess(true)
                    issuesEtagStore.saveEtagForFeedId(feedId, download.etag)
                    issuesHashStore.saveIssuesHashForFeedId(feedId, issuesHash)
                } else {
                    single.onError(Exception("Unable to save issues json file for feed: $url"))
                    issuesEtagStore.saveEtagForFeedId(feedId, null)
                    issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                }
            } else if (code == 304) {
                // file has not been modified, no need to parse and store:
                single.onSuccess(false)
            } else {
                // Other statuses fail the Single but keep the stored etag and hash.
                single.onError(Exception("Unexpected status code from feed: $url"))
            }
        }
    }

    /**
     * Clearing the hash forces update to choose startFullCatalogUpdate. Clearing the etag stops a
     * 304 reply, which would report false although the diff was never applied. The caller's
     * SingleSubject is passed on, so the caller still gets a single result.
     */
    internal fun retryWithFullDownload(single: SingleSubject<Boolean>) {
        issuesHashStore.saveIssuesHashForFeedId(feedId, null)
        issuesEtagStore.saveEtagForFeedId(feedId, null)
        update(single = single)
    }

    private fun startDiffCatalogUpdate(
        hash: String,
        single: SingleSubject<Boolean>,
    ) {
        // A trailing slash is removed to avoid a double slash. For example, a url ending in
        // "feed/" with hash "abc" becomes "feed/diff/abc".
        val diffUrl = "${url.removeSuffix(suffix = "/")}/diff/$hash"
        val diffUrlObject = URLDownload.getUrlFromString(diffUrl)
        if (diffUrlObject == null) {
            single.onError(Exception(""))
            return
        }

        val urlDownload = downloadQueue.urlDownloadFactory.downloadToMemory(diffUrlObject)
        urlDownload.setReadTimeout(60 * 1000)
        urlDownload.setListener(
            object : URLDownload.Listener() {
                override fun onCompletion(
                    download: URLDownload,
                    success: Boolean,
                    error: Exception?,
                ) {
                    if (success) {
                        // A successful diff request can still return a full catalog, and such a
                        // 200 body goes to processFullDownload. Any non-200 status goes to
                        // processDiffDownload, which responds by retrying with a full download.
                        if (isDiffResponse(download = download) || download.httpStatusCode != 200) {
                            processDiffDownload(download, single)
                        } else {
                            processFullDownload(download, single)
                        }
                    } else {
                        single.onError(error ?: Exception("Unable to download feed: $url"))
                    }
                }
            },
        )
        downloadQueue.queueDownload(urlDownload)
    }

    /**
     * Sends the stored etag, so the server may answer 304, in which case processFullDownload
     * reports false.
     */
    private fun startFullCatalogUpdate(single: SingleSubject<Boolean>) {
        configureUrlDownload(
            url = url,
            downloadQueue = downloadQueue,
            etag = issuesEtagStore.etagForFeedId(feedId),
        ).apply {
            setListener(
                object : URLDownload.Listener() {
                    override fun onCompletion(
                        download: URLDownload,
                        success: Boolean,
                        error: Exception?,
                    ) {
                        if (success) {
                            processFullDownload(download, single)
                        } else {
                            single.onError(error ?: Exception("Unable to download feed: $url"))
                        }
                    }
                },
            )
            downloadQueue.queueDownload(this)
        }
    }

    /**
     * The returned subject emits true when the stored catalog was rewritten, false when it was
     * unchanged, or an error. It completes asynchronously, from the background executor or the
     * download listener.
     */
    override fun update(): Single<Boolean> {
        val single = SingleSubject.create<Boolean>()
        update(single = single)

        return single
    }

    private fun update(single: SingleSubject<Boolean>) {
        // A stored hash means an earlier full download saved a catalog that diffs can be applied
        // to.
        val currentHash = issuesHashStore.issuesHashForFeedId(feedId)
        if (currentHash != null) {
            startDiffCatalogUpdate(hash = currentHash, single = single)
        } else {
            startFullCatalogUpdate(single = single)
        }
    }
}
