@file:JvmName("CatalogDiffApplier")

package fi.selbenix.editions.internal.provider

import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies [catalogDiff] to a stored issues JSON catalog ({"issues": [...], "issues_hash": ...}):
 * REMOVE drops the issue whose guid is the operation's uuid, ADD inserts the operation's issue
 * JSON at its index. The result carries the diff's issues_hash. Any failure (unparsable data, an
 * index out of range) ends the Single with an error, so that the caller falls back to a full
 * download.
 */
internal fun applyDiffToCatalog(
    existingCatalogData: String,
    @Suppress("UNUSED_PARAMETER") diffDownload: URLDownload,
    catalogDiff: CatalogDiff
): Single<String> = Single.fromCallable {
    val catalog = JSONObject(existingCatalogData)
    val existingIssues = catalog.getJSONArray("issues")
    // Copied into a list so that issues can be removed and inserted at an index, which JSONArray
    // cannot do.
    val issues = MutableList<Any>(existingIssues.length()) { existingIssues.get(it) }

    catalogDiff.diff.forEach { operation ->
        when (operation.operation) {
            // Guids are compared ignoring case, so a lowercase UUID string matches an uppercase
            // guid. Every matching issue is removed.
            DiffOperationType.REMOVE -> issues.removeAll {
                (it as? JSONObject)?.optString("guid").equals(operation.uuid.toString(), ignoreCase = true)
            }
            DiffOperationType.ADD -> {
                val issue = operation.issue ?: throw IllegalArgumentException("ADD operation without issue")
                // The index refers to the list as earlier operations left it. With 3 issues, 0..3
                // is valid and 4 throws.
                issues.add(operation.index, JSONObject(issue))
            }
        }
    }

    catalog.put("issues", JSONArray(issues))
    catalog.put("issues_hash", catalogDiff.issuesHash)
    catalog.toString()
}
