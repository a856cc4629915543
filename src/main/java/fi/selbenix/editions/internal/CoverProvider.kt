/*
 * Supplies edition cover images, either as bitmaps scaled to a bounding box or as raw bytes, using
 * a cached copy when it is good enough and otherwise downloading it. Cache lookups and saves run
 * on the file-system scheduler. The cache-only readers then move to the CPU scheduler. Offline
 * calls read only the cache. Online calls fall back to the cache on any error. Downloaded covers
 * are written into the shared cache so later calls can serve them.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.math.min
import kotlin.math.round

internal class CoverProvider(
    internal val cache: EditionsCoverCache,
    fsExecutor: Executor,
    cpuExecutor: Executor,
    downloadQueue: IUrlDownloadQueue)
{
    private val urlSingleFactory = URLSingleFactory.make(downloadQueue)
    /**
     * Executors are wrapped as Rx schedulers so each chain can switch between file and CPU
     * threads.
     */
    private val fsScheduler = Schedulers.from(fsExecutor)
    private val cpuScheduler = Schedulers.from(cpuExecutor)

    fun getCover(
        editionId: UUID,
        url: URL,
        boundingBoxSize: IntSize,
        offline: Boolean
    ): Single<Bitmap> {

        // Offline skips the network entirely, so a missing cache entry surfaces as an error.
        if (offline) { return getCoverFromCache(editionId, boundingBoxSize) }

        return Single
            .just(Unit)
            .observeOn(fsScheduler)
            .flatMap {
                val coverSize = cache.coverSizeForEdition(editionId)
                // The cached copy is reused only if it reaches the bounding box in at least one
                // dimension; otherwise the cover is downloaded again.
                if (coverSize != null && coverSizeIsBigEnough(coverSize, boundingBoxSize)) {
                    // If a size is recorded but no bitmap can be read, this throws and the chain
                    // ends in the cache fallback below.
                    val cover = cache.coverForEdition(editionId) ?: throw Exception("no cover in cache")
                    Single.just(scaleCover(cover, boundingBoxSize))
                }
                else {
                    urlSingleFactory
                        .makeMemorySingle(URLDownloadRequest(url))
                        .observeOn(fsScheduler)
                        .map {
                            val cover = BitmapFactory.decodeByteArray(it.bytes, 0, it.bytes.count())
                            // Saves only when the download is wider than the cached cover, with a
                            // missing size counting as 0. For example, a cached 300 px cover is
                            // replaced by a 600 px download. The downloaded bitmap is returned
                            // unscaled.
                            if ((coverSize?.width ?: 0) < cover.width) {
                                cache.saveCoverForEdition(editionId, it.bytes)
                            }
                            cover
                        }
                }
            }
            .onErrorResumeNext(getCoverFromCache(editionId, boundingBoxSize))
    }

    fun getCoverBytes(
        editionId: UUID,
        url: URL,
        offline: Boolean
    ): Single<ByteArray> {

        if (offline) { return getCoverBytesFromCache(editionId) }

        return Single
            .just(Unit)
            .observeOn(fsScheduler)
            .flatMap {
                val coverSize = cache.coverSizeForEdition(editionId)
                // Any cached size is enough here, because the bytes are returned without scaling.
                if (coverSize != null) {
                    val cover = cache.coverBytesForEdition(editionId) ?: throw Exception("no cover in cache")
                    Single.just(cover)
                }
                else {
                    urlSingleFactory
                        .makeMemorySingle(URLDownloadRequest(url))
                        .observeOn(fsScheduler)
                        .map {
                            val cover = BitmapFactory.decodeByteArray(it.bytes, 0, it.bytes.count())
                            // Bytes are cached only if they decode as an image, but they are
                            // returned either way.
                            if (cover != null) {
                                cache.saveCoverForEdition(editionId, it.bytes)
                            }
                            it.bytes
                        }
                }
            }
            .onErrorResumeNext(getCoverBytesFromCache(editionId))
    }

    // private
    private fun coverSizeIsBigEnough(
        coverSize: IntSize,
        boundingBoxSize: IntSize
    ): Boolean {

        // coverSize is big enough if either dimension is at least the bounding box size

        return coverSize.width >= boundingBoxSize.width ||
                coverSize.height >= boundingBoxSize.height
    }

    /**
     * Reads the bytes on the file-system scheduler, then delivers them on the CPU scheduler.
     */
    private fun getCoverBytesFromCache(editionId: UUID): Single<ByteArray> {
        return Single
            .just(Unit)
            .observeOn(fsScheduler)
            .map {
                cache.coverBytesForEdition(editionId) ?: throw Exception("no cached bitmap")
            }
            .observeOn(cpuScheduler)
    }

    private fun getCoverFromCache(
        editionId: UUID,
        boundingBoxSize: IntSize
    ): Single<Bitmap> {
        return Single
            .just(Unit)
            .observeOn(fsScheduler)
            .map {
                cache.coverForEdition(editionId) ?: throw Exception("no cached bitmap")
            }
            .observeOn(cpuScheduler)
            .map {
                scaleCover(it, boundingBoxSize)
            }
    }

    /**
     * Width is the smaller of the width that fits the box height and the box width, and height
     * follows the aspect ratio. For example, a 400x600 cover in a 300x300 box gives
     * 400*300/600=200, min(200,300)=200, and height 600*200/400=300, so the result is 200x300.
     */
    private fun scaleCover(
        cover: Bitmap,
        boundingBoxSize: IntSize
    ): Bitmap {

        // we scale the cover so that the whole edition fits into the bounding box

        val width = round(min(cover.width.toFloat() * boundingBoxSize.height / cover.height, boundingBoxSize.width.toFloat())).toInt()
        val height = round(cover.height.toFloat() * width / cover.width).toInt()

        // Returns the same bitmap when the size does not change, so no copy is made.
        if (width == cover.width && height == cover.height) {
            return cover
        }

        return Bitmap.createScaledBitmap(cover, width, height, true)
    }

}
