/*
 * Lets Picasso load images over Cronet: load turns an OkHttp Request into an HttpURLConnection
 * from the engine and wraps the reply back into an OkHttp Response. The request's cache control
 * and the current connectivity decide whether the connection may use caches. The companion builds
 * the engine with a disk cache sized from the device's storage.
 */
package fi.selbenix.common

import android.content.Context

import com.squareup.picasso.Downloader

import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.UrlDownloadQueueSettings

import java.io.IOException
import java.net.HttpURLConnection

import okhttp3.CacheControl
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import okio.Okio

import org.chromium.net.CronetEngine

/**
 * Picasso downloader that loads images over Cronet.
 */
class PicassoCronetDownloader(
    private val cronetEngine: CronetEngine,
    private val networkStateProvider: NetworkStateProvider
) : Downloader {

    /**
     * Offline, caches are always allowed, so images can still come from disk. Online, caching is
     * off only when the request sets noCache without onlyIfCached. For example, noCache=true with
     * onlyIfCached=false gives false, while noCache=true with onlyIfCached=true gives true.
     */
    private fun useCaches(cacheControl: CacheControl): Boolean {
        if (!networkStateProvider.isInternetConnectionAvailable()) {
            return true
        }

        return !cacheControl.noCache() || cacheControl.onlyIfCached()
    }

    override fun load(request: Request): Response {
        val conn: HttpURLConnection =
            cronetEngine.openConnection(request.url().url()) as HttpURLConnection

        val cacheControl = request.cacheControl()
        conn.useCaches = useCaches(cacheControl)
        conn.connect()

        val responseCode = conn.responseCode
        // Any status of 300 or more, redirects included, is treated as a failure, and the
        // connection is closed before the IOException is thrown.
        if (responseCode >= 300) {
            conn.disconnect()
            throw IOException("HTTP $responseCode: ${conn.responseMessage}")
        }

        // A missing, unparsable or unreadable length header becomes 0L instead of failing the
        // load, and a content-type read error gives a body with no media type.
        val contentLen = try {
            conn.getHeaderField("content-length")?.toLong()
        } catch (t: Throwable) {
            Log.warn(t)
            null
        } ?: 0L

        val contentType = try {
            conn.getHeaderField("content-type")
        } catch (t: Throwable) {
            Log.warn(t)
            null
        }

        // The body wraps the live connection stream through Okio, so image bytes are read only
        // when the body is consumed, not here. The status message is left empty.
        return Response.Builder().apply {
            body(
                ResponseBody.create(
                    if (contentType != null) MediaType.parse(contentType) else null,
                    contentLen,
                    Okio.buffer(Okio.source(conn.inputStream))
                )
            )
            request(request)
            protocol(Protocol.HTTP_2)
            code(responseCode)
            message("")
        }.build()
    }

    override fun shutdown() {
        try {
            cronetEngine.shutdown()
        } catch (t: Throwable) {
            Log.warn(t)
        }
    }

    companion object {

        /**
         * Create a Picasso compatible Cronet network requester with reasonable defaults.
         */
        fun create(
            context: Context,
            networkStateProvider: NetworkStateProvider,
            cacheDirName: String = "picasso-cache-2"
        ): PicassoCronetDownloader {
            // Asserts that it is off the main thread, then creates the cache directory before
            // sizing the cache from that directory's file system.
            Assertions.assertNotMainThread()
            val cacheDir = cacheDir(context, cacheDirName)
            return create(
                networkStateProvider,
                CronetFactory.create(
                    context = context,
                    isCertificatePinningDisabled = UrlDownloadQueueSettings.isCertificatePinningDisabled,
                    cacheConfig = CronetFactory.CacheConfig(
                        cacheDir = cacheDir,
                        cacheSize = cacheDir.calculateDiskCacheSize(),
                    )
                )
            )
        }

        fun deleteLegacyPicassoCache(context: Context) {
            val cache = context.legacyCacheDir()
            if (cache.exists()) {
                Helpers.deleteDirectory(cache)
            }
        }

        fun create(
            networkStateProvider: NetworkStateProvider,
            cronetEngine: CronetEngine,
        ) =
            PicassoCronetDownloader(cronetEngine, networkStateProvider)
    }
}
