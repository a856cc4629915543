/*
 * Parses a catalog diff from JSON with Gson. It holds two issue hashes and an array of
 * DiffOperation steps. Any parse error is logged and gives null.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log

data class CatalogDiff(

        @SerializedName("issues_hash")
        val issuesHash: String,

        @SerializedName("previous_issues_hash")
        val previousIssuesHash: String,

        @SerializedName("issues_diff")
        val diff: Array<DiffOperation>) {

    /**
     * Compares the hashes only, so equal hashes give false even when the diff array is not empty.
     */
    val containsChanges: Boolean
        get() = (issuesHash != previousIssuesHash)

    companion object {

        // Built once on first use, with the custom op parser registered for DiffOperationType.
        private val gson: Gson by lazy {
            val builder = GsonBuilder()
            builder.registerTypeHierarchyAdapter(DiffOperationType::class.java, DiffOperationTypeParser())
            builder.create()
        }

        fun fromData(json: String): CatalogDiff? {
            return try {
                gson.fromJson(json, CatalogDiff::class.java)
            } catch (ex: Exception) {
                Log.error("Error parsing CatalogDiff: $ex")
                null
            }

        }
    }
}
