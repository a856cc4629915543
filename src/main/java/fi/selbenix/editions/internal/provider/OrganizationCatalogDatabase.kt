package fi.selbenix.editions.internal.provider

import android.database.Cursor
import android.text.TextUtils

import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import android.database.sqlite.SQLiteDatabase

import org.json.JSONObject

import java.io.File

internal class OrganizationCatalogDatabase(
    val organization: String,
    val file: File
) {
    data class MetaData(
        val issuesHash: String,
        val generation: String,
        val previousIssuesHash: String?
    )

    private var db: SQLiteDatabase? = null

    private fun close() {
        db?.close()
        db = null
    }

    /**
     * Requires open() first; returns null when no connection is held.
     */
    private fun metadataWithDBOpen(): MetaData? {
        val db = db ?: return null
        var issuesHash: String? = null
        var generation: String? = null
        var previousIssuesHash: String? = null
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery("SELECT * FROM meta", null) ?: return null
            while (cursor.moveToNext()) {
                // Rows whose key is null are skipped; unknown keys are ignored, and a repeated key
                // keeps its last value.
                when (cursor.getString(0) ?: continue) {
                    "issues_hash" -> issuesHash = cursor.getString(1)
                    "generation" -> generation = cursor.getString(1)
                    "previous_issues_hash" -> previousIssuesHash = cursor.getString(1)
                }
            }
        } catch (e: Exception) {
            Log.error("Getting metadata from $organization: ${e.localizedMessage}")
        } finally {
            cursor?.close()
        }
        // Metadata exists only when both issues_hash and generation were read; a failed or empty
        // query yields null.
        return if (issuesHash == null || generation == null) {
            null
        } else {
            Log.info("Metadata for $organization is $issuesHash")
            MetaData(
                issuesHash = issuesHash,
                generation = generation,
                previousIssuesHash = previousIssuesHash
            )
        }
    }

    private fun open() {
        if (db == null) {
            try {
                // Open failures leave db null; callers then get null metadata or a no-op diff.
                db = SQLiteDatabase.openDatabase(path, null, 2)
            } catch (e: Exception) {
                // Swallow silently
            }
        }
    }

    private fun validateDiffPreconditions(diffHead: String?): Boolean {
        // If we can't parse or find the diff head, we can't do our validation. Since it's not a fatal error
        // per se (the script might still apply to the catalog db if the creator made sure of it) we only trigger
        // an error if we found the value but it doesn't match what we expect. Missing info is not a fatal error.
        if (diffHead != null) {
            // Yields null when the marker is absent, so the validation below is skipped.
            val header = diffHead.substringAfter("-- richie-sqlite-diff-merged: ", "").takeIf { it.isNotEmpty() }
            header?.let {
                try {
                    val info = JSONObject(header)
                    val diffPreviousIssuesHash = info.getString("previous_issues_hash")
                    val currentMetadata = metadataWithDBOpen()
                    if (currentMetadata == null) {
                        RichieErrorReporting.sendErrorReport(
                            title = "Unable to apply diff",
                            summary = "Can't read metadata from catalog DB",
                            userInfo = mapOf("DIFF_INFO" to diffHead)
                        )
                        return false
                    } else if (currentMetadata.issuesHash != diffPreviousIssuesHash) {
                        RichieErrorReporting.sendErrorReport(
                            title = "Unable to apply diff",
                            summary = "Catalog DB hash doesn't match",
                            userInfo = mapOf("DIFF_INFO" to diffHead)
                        )
                        return false
                    }
                } catch (e: Exception) {
                    // Catalog diff head should be a valid JSON
                    RichieErrorReporting.sendErrorReport(
                        title = "Unable to apply diff",
                        summary = "Catalog diff head can't be parsed",
                        userInfo = mapOf("DIFF_INFO" to diffHead)
                    )
                    return false
                }
            }
        }
        return true
    }

    /**
     * Opens the database for the call and closes it afterwards, so each diff runs on a fresh
     * connection.
     */
    fun applyDiff(sql: String): Boolean {
        var didSucceed = true
        open()
        // An empty diff counts as success but leaves the database open, since close() is only
        // reached further down.
        if (TextUtils.isEmpty(sql)) {
            return true
        }
        val diffLines = sql.split("\n")
        val diffHead = diffLines.firstOrNull()?.trim()
        // Runs against the connection opened above, so the hash check reads the same database the
        // diff will modify.
        if (!validateDiffPreconditions(diffHead)) {
            return false
        }
        // If opening failed, db is null, nothing is applied and true is still returned.
        db?.let { db ->
            db.beginTransaction()
            try {
                diffLines.forEach { statement ->
                    val cleanStatement = statement.trim()
                    // Only data-changing statements go through execSQL; any other non-comment line
                    // is run as a query, stepped once so that it executes, and its cursor closed so
                    // no cursor outlives the transaction.
                    if (cleanStatement.startsWith("INSERT") ||
                        cleanStatement.startsWith("UPDATE") ||
                        cleanStatement.startsWith("DELETE")
                    ) {
                        db.execSQL(cleanStatement)
                    } else if (
                        !statement.trim().startsWith("--") &&
                        !statement.trim().isEmpty()
                    ) {
                        // Comment and blank lines are skipped
                        db.rawQuery(cleanStatement, null).use { it.moveToFirst() }
                    }
                }
                // Any exception before this line leaves the transaction unmarked, so
                // endTransaction rolls back every statement of the diff, never a partial one.
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                didSucceed = false
                Log.error("Error applying diff")
                RichieErrorReporting.sendErrorReport(
                    "Exception applying diff to DB", "Catalog DB Diff",
                    userInfo = mapOf(
                        "DIFF_INFO" to sql,
                        "Exception message" to e.message,
                        "Exception class name" to e.javaClass.name
                    )
                )
            } finally {
                db.endTransaction()
            }
        }
        close()
        return didSucceed
    }

    /**
     * Opens and closes around a single read; returns null if the file cannot be opened.
     */
    fun metadata(): MetaData? {
        open()
        val metadata = metadataWithDBOpen()
        close()
        return metadata
    }

    val path: String
        get() = file.absolutePath
}
