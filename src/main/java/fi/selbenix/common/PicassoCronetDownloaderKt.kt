/*
 * Places the Picasso image cache under the app's cache directory and sizes it from the storage
 * that holds it.
 */
@file:JvmName("PicassoCronetDownloaderKt")

package fi.selbenix.common

import android.content.Context
import android.os.StatFs

import fi.selbenix.common.urldownload.ensureDirExists

import java.io.File

import kotlin.math.max
import kotlin.math.min

/**
 * Picasso specific cache directory, created if missing.
 */
internal fun cacheDir(context: Context, name: String): File =
    File(context.applicationContext.cacheDir, name)
        .also { it.ensureDirExists() }

internal fun Context.legacyCacheDir() =
    applicationContext.cacheDir.let { cacheDir -> File(cacheDir, PICASSO_CACHE_LEGACY) }

private const val PICASSO_CACHE = "picasso-cache-2"
private const val PICASSO_CACHE_LEGACY = "picasso-cache"
private const val MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024
private const val MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024 // 50 MB in bytes.

/**
 * Takes 2% of the file system's total size (block count times block size) and clamps it to 5–50
 * MB; if StatFs rejects the path, 5 MB is kept. For example, 64 GB total gives about 1.28 GB, cut
 * to 50 MB, and 100 MB total gives 2 MB, raised to 5 MB.
 */
internal fun File.calculateDiskCacheSize(): Long {
    var size = MIN_DISK_CACHE_SIZE.toLong()
    try {
        val statFs = StatFs(absolutePath)
        val available = statFs.blockCountLong * statFs.blockSizeLong
        // Target 2% of the total space.
        size = available / 50
    } catch (ignored: IllegalArgumentException) {
    }
    // Bound inside min/max size for disk cache.
    return max(min(size, MAX_DISK_CACHE_SIZE.toLong()), MIN_DISK_CACHE_SIZE.toLong())
}
