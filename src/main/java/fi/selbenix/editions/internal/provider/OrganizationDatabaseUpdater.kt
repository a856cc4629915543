/*
 * Keeps a local organization catalog database current by downloading either a diff or the whole
 * catalog over the network. update reads the database metadata to pick the path: with no metadata
 * it fetches the full catalog from url, otherwise it requests a diff keyed by the stored issues
 * hash and generation. Responses are routed by their Content-Type header; diffs are applied to the
 * database and full catalogs are written to its path, both inside fsWriteContext. A diff that
 * cannot be applied leads to a full download.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.rx.URLDownloadMemoryResponse
import java.io.File
import kotlinx.coroutines.withContext

internal class OrganizationDatabaseUpdater(
    val url: String,
    val requestFactory: UrlAsyncFactory,
    val organizationCatalogDatabase: OrganizationCatalogDatabase
) {

    suspend fun update() {
        val metadata = organizationCatalogDatabase.metadata()
        if (metadata == null) {
            startFullCatalogUpdate()
        } else {
            startDiffCatalogUpdate(metadata.issuesHash, metadata.generation)
        }
    }

    private suspend fun startDiffCatalogUpdate(issuesHash: String, generation: String) {
        withContext(CoroutineContexts.network) {
            try {
                // The trailing slash is stripped so that a url of "base/" or "base" both become
                // "base/diff/abc?generation=7" for hash abc and generation 7.
                val request = "${url.removeSuffix("/")}/diff/$issuesHash?generation=$generation"
                val response = requestFactory.makeMemory(request)
                processDBResponse(response)
            } catch (e: Exception) {
                Log.warn("Error getting diff for organization catalog: ${organizationCatalogDatabase.organization} - ${e.localizedMessage}")
            }
        }
    }

    private suspend fun startFullCatalogUpdate() {
        withContext(CoroutineContexts.network) {
            try {
                val response = requestFactory.makeMemory(url)
                processDBResponse(response)
            } catch (e: Exception) {
                Log.warn("Error updating organization catalog: ${organizationCatalogDatabase.organization} - ${e.localizedMessage}")
            }
        }
    }

    private suspend fun processDBResponse(response: URLDownloadMemoryResponse) {
        when (responseType(response)) {
            ResponseType.DIFF -> processDiffDBResponse(response.bytes)
            ResponseType.SQLITE3 -> processFullDBResponse(response.bytes)
            // Any other Content-Type leaves the database untouched and is not logged.
            ResponseType.UNKNOWN -> Unit
        }
    }

    private suspend fun processDiffDBResponse(response: ByteArray) {
        withContext(fsWriteContext) {
            // The diff body is decoded as UTF-8 text before it is applied.
            val success = organizationCatalogDatabase.applyDiff(response.toString(Charsets.UTF_8))
            // Fall back to downloading the whole catalog when the diff cannot be applied
            if (!success) {
                // This switches back to the network context for the full download.
                startFullCatalogUpdate()
            }
        }
    }

    private suspend fun processFullDBResponse(response: ByteArray) {
        withContext(fsWriteContext) {
            val success = Helpers.saveBytesToDisk(File(organizationCatalogDatabase.path), response)
            if (!success) {
                Log.error("Error saving catalog DB")
            }
        }
    }

    private fun responseType(response: URLDownloadMemoryResponse): ResponseType {
        // The match is exact string equality, so a header that carries extra parameters falls
        // through to UNKNOWN.
        return when (response.responseHeader("Content-Type")) {
            "application/x-richie-sqlite-diff" -> ResponseType.DIFF
            "application/vnd.sqlite3" -> ResponseType.SQLITE3
            else -> ResponseType.UNKNOWN
        }
    }

    enum class ResponseType {
        DIFF, SQLITE3, UNKNOWN
    }
}
