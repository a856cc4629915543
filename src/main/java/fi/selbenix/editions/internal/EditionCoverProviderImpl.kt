/*
 * Serves edition covers as a Bitmap or as raw bytes. In init it builds a disk cache in internal
 * storage and a CoverProvider that shares the filesystem and CPU executors and the download queue.
 * Each request checks the requested size, builds a scaled cover URL and subscribes to a
 * CoverProvider Single observed on UiScheduler. It returns a Cancelable that wraps the
 * subscription. With no connection the request is marked offline, and any error reaches the caller
 * as NO_CACHED_COVER, or as CANCELED once the request has been canceled.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.graphics.Bitmap
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.CoverError
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.editions.internal.util.DataStorage
import io.reactivex.disposables.Disposable
import java.net.URL
import java.util.UUID

internal class EditionCoverProviderImpl(
    private val downloadQueue: IUrlDownloadQueue,
    context: Context,
    private val isInternetConnectionAvailableProvider: () -> Boolean,
    keepInCachePolicy: (UUID) -> Boolean,
) : EditionCoverProvider {
    /**
     * Owned by this instance and built once; it is only handed to CoverProvider.
     */
    private val cache: EditionsCoverCache
    internal val coverProvider: CoverProvider

    /**
     * The cache must exist before CoverProvider is built, because it is passed in as a constructor
     * argument.
     */
    init {
        cache = EditionsCoverCache(
            cacheFolder = DataStorage.editionsCoverCacheDir(context, StorageOption.INTERNAL),
            fsExecutor = ExecutorPool.fsExecutor,
            keepInCachePolicy = keepInCachePolicy,
        )

        coverProvider = CoverProvider(cache, ExecutorPool.fsExecutor, ExecutorPool.cpuExecutor, downloadQueue)
    }

    override fun coverBitmapForEdition(
        edition: Edition,
        boundingBoxSize: IntSize,
        completion: (Bitmap?, CoverError?) -> Unit,
    ): Cancelable {
        val coverUrl = coverUrlForEdition(edition, boundingBoxSize)

        // A zero or negative dimension fails synchronously: for 300x0 the completion is called
        // with INVALID_BOUNDING_BOX before the method returns, and the caller still receives a
        // Cancelable.
        if (boundingBoxSize.width <= 0 || boundingBoxSize.height <= 0) {
            completion(null, CoverError.INVALID_BOUNDING_BOX)
            return ErrorCancelable()
        } else {
            val cover = object : Cancelable {
                // Set by cancel() and read in both callbacks, so an event that arrives after
                // cancel reports CANCELED instead of a result.
                var didCancel = false
                private var disposable: Disposable? = null

                fun getCover(
                    edition: Edition,
                    url: URL,
                    boundingBoxSize: IntSize,
                    offline: Boolean,
                ) {
                    // observeOn makes the completion run on UiScheduler, whichever executor
                    // produced the result.
                    val single = coverProvider.getCover(
                        editionId = edition.id,
                        url = url,
                        boundingBoxSize = boundingBoxSize,
                        offline = offline,
                    ).observeOn(UiScheduler.scheduler)

                    // The throwable is dropped, so every failure cause maps to the same error
                    // code.
                    disposable = single.subscribeBy(
                        onError = {
                            if (!didCancel) {
                                completion(null, CoverError.NO_CACHED_COVER)
                            } else {
                                completion(null, CoverError.CANCELED)
                            }
                        },
                        onSuccess = {
                            if (!didCancel) {
                                completion(it, null)
                            } else {
                                completion(null, CoverError.CANCELED)
                            }
                        },
                    )
                }

                // Disposes before setting the flag; a second call finds disposable null and only
                // sets the flag again.
                override fun cancel() {
                    disposable?.dispose()
                    disposable = null
                    didCancel = true
                }

                override val isCanceled: Boolean
                    get() = didCancel
            }

            // With no connection only the disk cache is read.
            val offline = !isInternetConnectionAvailableProvider()
            // The subscription starts before the object is returned, so cancel() can only act on a
            // request that is already running.
            cover.getCover(edition, coverUrl, boundingBoxSize, offline)
            return cover
        }
    }

    /**
     * Follows the bitmap flow, but validates before building the URL; getCoverBytes takes no size,
     * so targetSize only shapes the URL.
     */
    override fun coverBytesForEdition(
        edition: Edition,
        targetSize: IntSize,
        completion: (ByteArray?, CoverError?) -> Unit,
    ): Cancelable {
        if (targetSize.width <= 0 || targetSize.height <= 0) {
            completion(null, CoverError.INVALID_BOUNDING_BOX)
            return ErrorCancelable()
        }
        val coverUrl = coverUrlForEdition(edition, targetSize)

        val cover = object : Cancelable {
            var didCancel = false

            private var disposable: Disposable? = null

            override fun cancel() {
                disposable?.dispose()
                disposable = null
                didCancel = true
            }

            override val isCanceled: Boolean
                get() = didCancel

            fun getCover(
                edition: Edition,
                url: URL,
                offline: Boolean,
            ) {
                disposable = coverProvider.getCoverBytes(edition.id, url, offline)
                    .observeOn(UiScheduler.scheduler)
                    .subscribeBy(
                        onError = {
                            completion(null, if (didCancel) CoverError.CANCELED else CoverError.NO_CACHED_COVER)
                        },
                        onSuccess = {
                            completion(if (didCancel) null else it, if (didCancel) CoverError.CANCELED else null)
                        },
                    )
            }
        }
        // Connectivity is sampled once at call time, so a connection that returns later does not
        // switch a request that is already running.
        val offline = !isInternetConnectionAvailableProvider()
        cover.getCover(edition, coverUrl, offline)
        return cover
    }

    /**
     * The URL constructor throws MalformedURLException if the scaled string cannot be parsed, and
     * that exception reaches the caller.
     */
    private fun coverUrlForEdition(edition: Edition, boundingBoxSize: IntSize): URL {
        return URL(
            ScaledImageUrlProvider.scaledImageUrl(
                edition.coverUrl,
                boundingBoxSize,
                1,
                ScaledImageUrlProvider.ScaledImageMode.FIT,
            ),
        )
    }
}
