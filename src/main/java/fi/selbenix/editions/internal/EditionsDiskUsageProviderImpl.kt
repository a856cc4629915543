/*
 * Measures the disk space used by downloaded editions. The work runs on the background executor,
 * and each result reaches its callback through the main-thread executor. The issues cache
 * directory is looked up from the current storage option on every call. When that directory is
 * unavailable, or no matching edition folder exists, the callback receives 0.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.EditionsDiskUsageProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

internal class EditionsDiskUsageProviderImpl(
    private val context: Context,
    private val storageLocationProvider: () -> StorageOption,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor
) : EditionsDiskUsageProvider {
    /**
     * Returns the absolute paths of direct subdirectories only. A missing directory or a failed
     * listing yields an empty list.
     */
    private fun onDiskEditionPaths(issuesDir: File?): List<String> {
        if (issuesDir == null || !issuesDir.exists()) {
            return listOf()
        }
        return issuesDir
            .listFiles()
            ?.filter { it.isDirectory }
            ?.map { it.absolutePath }
            ?: listOf()
    }

    override fun diskUsageByDownloadedEdition(editionId: UUID, callback: (Long) -> Unit) {
        backgroundExecutor.execute {
            val issuesDir = DataStorage.issuesCacheDir(context, storageLocationProvider()) ?: run {
                mainThreadExecutor.execute {
                    callback.invoke(0L)
                }
                return@execute
            }

            // Matches when the UUID text appears anywhere in the absolute path, and takes the
            // first listed folder that contains it.
            val onDiskEditionPath = onDiskEditionPaths(issuesDir).firstOrNull {
                it.contains(editionId.toString())
            }

            if (onDiskEditionPath != null) {
                val folderSize = Helpers.getFolderSize(File(onDiskEditionPath))
                mainThreadExecutor.execute {
                    callback.invoke(folderSize)
                }
            } else {
                mainThreadExecutor.execute {
                    callback.invoke(0L)
                }
            }
        }
    }

    override fun totalDiskUsageByDownloadedEditionsInBytes(callback: (Long) -> Unit) {
        backgroundExecutor.execute {
            // Measures the whole issues cache directory with the same folder-size helper used for
            // a single edition.
            DataStorage.issuesCacheDir(context, storageLocationProvider())?.run {
                val folderSize = Helpers.getFolderSize(this)
                mainThreadExecutor.execute {
                    callback.invoke(folderSize)
                }
            } ?: run {
                mainThreadExecutor.execute {
                    callback.invoke(0L)
                }
                return@execute
            }
        }
    }
}
