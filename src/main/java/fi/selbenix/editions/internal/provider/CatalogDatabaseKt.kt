/*
 * Checks each attached organization schema for an issues_ext table, which decides whether issue
 * queries join the extension columns.
 */
@file:JvmName("CatalogDatabaseKt")

package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Log
import android.database.sqlite.SQLiteDatabase

/*
* Returns true only if every attached organization database has an issues_ext table. */
internal fun checkIssuesExtTableExists(
    db: SQLiteDatabase,
    organizations: List<String>
): Boolean {
    // Returns false at the first organization that lacks the table or whose sqlite_master can't be
    // read. An empty organization list returns true.
    organizations.forEach { org ->
        try {
            val query = """
                SELECT name FROM '${org}'.sqlite_master WHERE type='table' AND name='issues_ext'
            """.trimIndent()
            db.rawQuery(query, null).use { cursor ->
                if (cursor.isAfterLast) {
                    return false
                }
            }
        } catch (exception: Exception) {
            Log.error("Couldn't read sqlite_master from $org: $exception")
            return false
        }
    }
    return true
}
