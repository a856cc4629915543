/*
 * Maps a StorageOption to the files and directories for the catalog database, the cover and issue
 * caches, the issue lists and the news data. Every path is built under one root chosen by
 * storageDir, and each helper returns null when that root is unavailable. Only newsCacheFile
 * creates a directory; the other helpers just build paths.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.utils.RichieErrorReporting
import java.io.File

object DataStorage {
    @JvmStatic
    fun catalogDatabaseDir(context: Context, storageLocation: StorageOption): File? {
        storageDir(context, storageLocation)?.let { return File(it, "CatalogDB") }
        return null
    }

    @JvmStatic
    fun editionsCoverCacheDir(context: Context, storageOption: StorageOption): File? {
        storageDir(context, storageOption)?.let { return File(it, "EditionsCoverCache") }
        return null
    }

    @JvmStatic
    fun isUsingSdCardStorageButIsNotAvailable(storageLocation: StorageOption, context: Context): Boolean =
        (storageLocation == StorageOption.EXTERNAL) and (StorageOption.sdCardFilesDir(context) == null)

    @JvmStatic
    fun issueDownloadDir(context: Context, storageOption: StorageOption, issueId: String): File? {
        // For example, INTERNAL with issueId "42" gives filesDir/issues/42. The directory is not
        // created.
        issuesCacheDir(context, storageOption)?.let { return File(it, issueId) }
        return null
    }

    @JvmStatic
    fun issuesCacheDir(context: Context, storageOption: StorageOption): File? {
        storageDir(context, storageOption)?.let { return File(it, "issues") }
        return null
    }

    @JvmStatic
    fun issuesJsonFile(context: Context, storageLocation: StorageOption): File? =
        storageDir(context, storageLocation)?.let { File(it, "issues.json") }

    @JvmStatic
    fun maggioNewsDir(context: Context, storageOption: StorageOption): File? {
        storageDir(context, storageOption)?.let { return File(it, "maggionews2") }
        return null
    }

    @JvmStatic
    fun maggioRemoteArticlesDir(context: Context, storageOption: StorageOption): File? {
        storageDir(context, storageOption)?.let { return File(it, "maggionewsremotearticles") }
        return null
    }

    @JvmStatic
    fun newsCacheFile(context: Context, storageOption: StorageOption): File? {
        val dir = storageDir(context, storageOption)
        if (dir == null)
            RichieErrorReporting.addBreadcrumb("Could not get general data storage dir")
        else {
            val newsCacheDir = File(dir, "NewsCache")
            // The existence check comes first because mkdirs returns false for a directory that
            // already exists. On failure, the path and the root's free space are recorded as
            // breadcrumbs.
            if (!newsCacheDir.exists() && !newsCacheDir.mkdirs()) {
                Log.error { "Could not create news cache directory" }
                RichieErrorReporting.addBreadcrumb("Could not create news cache directory (path: " + newsCacheDir.absolutePath)
                RichieErrorReporting.addBreadcrumb("Free space in storage dir: " + dir.freeSpace + " bytes")
                return null
            }
            return File(newsCacheDir, "newscache.db")
        }
        return null
    }

    /**
     * INTERNAL uses the app files directory. EXTERNAL uses a folder named after the package inside
     * the SD card files directory, and gives null when there is no SD card directory. Any other
     * option gives null.
     */
    private fun storageDir(context: Context, storageLocation: StorageOption): File? {
        return when (storageLocation) {
            StorageOption.INTERNAL -> {
                context.filesDir
            }

            StorageOption.EXTERNAL -> {
                val root: File? = StorageOption.sdCardFilesDir(context)
                if (root != null) File(root, context.packageName)
                else null
            }

            else -> null
        }
    }

    @JvmStatic
    fun issuesJsonFile(context: Context, id: String, storageLocation: StorageOption): File? =
        storageDir(context, storageLocation)?.let { File(it, id + "_issues.json") }
}
