/*
 * Reads the locally stored issues JSON on the background executor, streams it into RemoteIssue
 * objects, wraps each in a MaggioIssue and hands the list and any parse exception to the callback
 * on the main executor. The file location is resolved once, when the loader is built, from the
 * storage provider, so a later change of storage is not seen by an existing loader. A missing file
 * or a null location gives an empty list with no exception.
 */
package fi.selbenix.editions.internal.io

import android.content.Context
import com.google.gson.stream.JsonReader
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.MaggioIssue
import fi.selbenix.editions.internal.model.RemoteIssue
import fi.selbenix.editions.internal.util.DataStorage
import java.io.FileInputStream
import java.util.concurrent.Executor

internal class AllIssuesLoader(
        private val context: Context,
        private val mainExecutor: Executor,
        private val backgroundExecutor: Executor,
        private val storageLocationProvider: () -> StorageOption,
        private val issuesParsingErrorHandler: () -> Unit
) {

    private val issuesJsonFile =
            DataStorage.issuesJsonFile(context, storageLocationProvider.invoke())

    fun loadIssues(result: (List<MaggioIssue>, Exception?) -> Unit) {
        val remoteIssues = mutableListOf<RemoteIssue>()

        // The parser callback fills a list local to this call, so separate loadIssues calls never
        // share results; null issues are dropped.
        val parser = object : IssuesJsonStreamParser() {
            override fun onRemoteIssue(reader: JsonReader, issue: RemoteIssue?) {
                issue?.let {
                    remoteIssues.add(it)
                }
            }
        }

        backgroundExecutor.execute {
            var exception: Exception? = null

            val issues = issuesJsonFile?.let {
                if (it.exists()) {
                    val input = FileInputStream(it)
                    val startTime = System.currentTimeMillis()
                    try {
                        parser.parse(input.buffered())
                        remoteIssues.map { MaggioIssue(it, false, false, null) }
                    } catch (e: Exception) {
                        "Error parsing issues: $e".also {
                            Log.debug(it)
                        }
                        // On a parse failure the error handler runs on the background thread, the
                        // result becomes an empty list and the exception is passed on to the
                        // callback.
                        issuesParsingErrorHandler.invoke()
                        exception = e
                        emptyList()
                    }.also {
                        // Because also wraps the whole try expression, the duration is logged
                        // after both success and failure.
                        val endTime = System.currentTimeMillis()
                        Log.debug {
                            "Parsing duration: ${(endTime - startTime).toDouble() / 1000} seconds"
                        }
                    }
                } else {
                    emptyList()
                }
            } ?: emptyList()

            mainExecutor.execute {
                result.invoke(issues, exception)
            }
        }
    }
}
