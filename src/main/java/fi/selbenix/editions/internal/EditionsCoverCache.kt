/*
 * Stores each edition cover as a file named by the lowercased edition UUID inside an optional
 * cache folder. When that folder is null, every read returns null and every save does nothing.
 * Construction schedules a purge on the file-system executor, while the read and save methods run
 * on the calling thread. A cover can be read as raw bytes, decoded as an RGB_565 bitmap, or
 * measured by decoding its bounds only.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Reads and writes edition covers to a cache on disk. The cache size is capped at 100 MB;
 * entries for which [keepInCachePolicy] returns true are never purged.
 */
internal class EditionsCoverCache(
    private val cacheFolder: File?,
    private val fsExecutor: Executor,
    private val keepInCachePolicy: (UUID) -> Boolean
) {
    /**
     * Equals 104,857,600 bytes and is compared against the summed lengths of all files in the
     * folder.
     */
    private val maxSize: Int = 100 * 1024 * 1024

    init {
        purge()
    }

    private fun purge() {
        val cacheFolder: File? = cacheFolder
        if (cacheFolder == null) return
        fsExecutor.execute {
            try {
                val files = cacheFolder.listFiles() ?: return@execute

                if (files.size > 1) {
                    // Oldest files first, so they are purged first
                    files.sortBy { it.lastModified() }
                }

                var bytesOnDisk = 0L
                files.forEach { bytesOnDisk += it.length() }

                if (bytesOnDisk <= maxSize) {
                    return@execute
                }

                // For example, 110 MB on disk gives 10 MB to free. Files are deleted oldest first
                // until their lengths cover that amount, and files the policy keeps are skipped,
                // so kept covers can leave the folder above the cap.
                var bytesToPurge = bytesOnDisk - maxSize
                files.forEach {
                    if (bytesToPurge <= 0L) {
                        return@execute
                    }

                    // A file name that is not a UUID makes fromString throw, and the catch below
                    // logs it, which ends this purge pass.
                    val uuid = UUID.fromString(it.name)
                    if (keepInCachePolicy(uuid)) return@forEach

                    bytesToPurge -= it.length()
                    it.delete()
                }
            } catch (e: Exception) {
                Log.error(e.localizedMessage)
            }
        }
    }

    @Throws(IOException::class)
    fun coverBytesForEdition(editionId: UUID): ByteArray? {
        val cacheFolder: File? = cacheFolder
        if (cacheFolder == null) return null

        // Uses a fixed locale so the name matches the one that saveCoverForEdition writes.
        val id = editionId.toString().lowercase(Locale.ENGLISH)
        val entryPath = File(cacheFolder, id)

        // A missing or unreadable entry raises an IOException here instead of returning null.
        return entryPath.readBytes()
    }

    fun coverForEdition(editionId: UUID): Bitmap? {
        val cacheFolder: File? = cacheFolder
        if (cacheFolder == null) return null

        val id = editionId.toString().lowercase(Locale.ENGLISH)
        val entryPath = File(cacheFolder, id)

        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        return BitmapFactory.decodeFile(entryPath.absolutePath, options)
    }

    fun coverSizeForEdition(editionId: UUID): IntSize? {
        val cacheFolder: File? = cacheFolder
        if (cacheFolder == null) return null

        val id = editionId.toString().lowercase(Locale.ENGLISH)
        val entryPath = File(cacheFolder, id)

        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(entryPath.absolutePath, options)

        // With inJustDecodeBounds set, no pixels are allocated. A missing or undecodable file
        // leaves non-positive dimensions, which makes this method return null.
        if (options.outWidth < 1 || options.outHeight < 1) return null
        return IntSize(options.outWidth, options.outHeight)
    }

    fun saveCoverForEdition(editionId: UUID, imageBytes: ByteArray) {
        val cacheFolder: File? = cacheFolder
        if (cacheFolder == null) return

        val id = editionId.toString().lowercase(Locale.ENGLISH)
        val entryPath = File(cacheFolder, id)
        Helpers.saveBytesToDisk(entryPath, imageBytes)
    }
}
