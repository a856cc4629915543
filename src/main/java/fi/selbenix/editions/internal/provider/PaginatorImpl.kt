/*
 * Serves SQLite query results page by page: each next call launches on the main scope, holds the
 * shared mutex, runs the query on first use, then reads up to pageSize rows through readEdition
 * and hands a Page to the callback. The cursor stays open between calls until exhausted or
 * invalidated.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.Edition
import fi.selbenix.editions.InvalidPaginatorException
import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class PaginatorImpl(
    val pageSize: Int = 0,
    val query: String,
    val db: SQLiteDatabase,
    val mutex: Mutex,
    val readEdition: (Cursor) -> Edition?
) : Paginator {

    private var cursor: Cursor? = null
    private var isValid = true
    private var queryFailure = false

    private suspend fun executeQueryIfNeeded() = withContext(CoroutineContexts.fs) {
        try {
            cursor = db.rawQuery(query, null)
        } catch (e: Exception) {
            queryFailure = true
        }
    }

    private suspend fun nextEditions(): Result<Page> {
        return withContext(CoroutineContexts.fs) {
            // A failed query gives an empty final page, not an error, on every later call.
            if (queryFailure) return@withContext Result.success(Page(hasNext = false, editions = emptyList()))
            val cursor = cursor ?: return@withContext Result.failure(InvalidPaginatorException())
            try {
                val editions = mutableListOf<Edition>()
                var count = 0
                // A page size of 0 reads all remaining rows
                while ((count < pageSize || pageSize == 0) && cursor.moveToNext()) {
                    try {
                        val edition = readEdition(cursor)
                        if (edition != null) {
                            editions.add(edition)
                            // Only non-null editions count toward pageSize, so with pageSize 3 and
                            // one null row, four rows are consumed.
                            count++
                        }
                    } catch (e: Exception) {
                        Log.error("Error parsing Edition: " + e.localizedMessage)
                    }
                }
                // A loop stopped by pageSize leaves the cursor on a row, so hasNext is true even
                // when that row was the last; the next call then returns an empty page with
                // hasNext false.
                val hasMore = cursor.isAfterLast.not()
                if (cursor.isAfterLast) {
                    cursor.close()
                }

                Result.success(Page(hasNext = hasMore, editions = editions))
            } catch (e: Exception) {
                Result.failure(InvalidPaginatorException())
            }
        }
    }

    fun invalidate() {
        // Every later next call reports InvalidPaginatorException.
        isValid = false
        cursor?.close()
    }

    override fun next(callback: (Result<Page>) -> Unit) {
        Scopes.main.launch {
            mutex.withLock {
                if (isValid.not()) {
                    callback(Result.failure(InvalidPaginatorException()))
                    return@launch
                }

                // The query runs once; a recorded failure is never retried.
                if (cursor == null && queryFailure.not()) {
                    executeQueryIfNeeded()
                }
                callback(nextEditions())
            }
        }
    }
}
