package fi.selbenix.common.ui

import androidx.collection.LruCache
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.QueryKeyValuePair
import fi.selbenix.common.extensions.queryParams
import fi.selbenix.common.networking.queryStringFromQueryParams
import java.net.MalformedURLException
import java.net.URL

/**
 * Builds urls for scaled and centered images.
 */

object ScaledImageUrlProvider {

    /**
     * The possible modes that can be used when generating scaled cover urls.
     */
    enum class ScaledImageMode {
        CROP,
        FIT,
        STRETCH;

        /**
         * These strings are sent as the mode query value.
         */
        internal val modeString: String
            get() = when (this) {
                CROP -> "crop"
                FIT -> "fit"
                STRETCH -> "stretch"
            }
    }

    // Key for cached scaled image urls; center-x and center-y are already part of the image url
    data class CoverUrlCacheKey(
        val imageUrl: String,
        val width: Int,
        val height: Int,
        val mode: ScaledImageMode,
        val scale: Int
    )

    /**
     * Holds up to 1024 generated urls; least recently used entries are evicted first.
     */
    private val urlCache = LruCache<CoverUrlCacheKey, String>(1024)

    private fun centeredQueryParamsByModifyingOriginalParams(
        url: URL,
        centerX: Float,
        centerY: Float
    ): List<QueryKeyValuePair> {
        /**
         * Existing center-x and center-y entries are dropped before the new ones are appended, so
         * each key appears once and the other params keep their order.
         */
        return url.queryParams()
            .filter { (key) ->
                // Replace center-x and center-y params, if found.
                key != "center-x" && key != "center-y"
            }
            .toMutableList()
            .apply {
                add(QueryKeyValuePair("center-x", centerX.toString()))
                add(QueryKeyValuePair("center-y", centerY.toString()))
            }
    }

    private fun queryParamsByModifyingOriginalParams(
        url: URL,
        width: Int,
        height: Int,
        scale: Int,
        mode: ScaledImageMode
    ): List<QueryKeyValuePair> {
        // Width, height and mode are replaced; dpr is not filtered out, so a url that already
        // carries dpr ends up with two.
        return url.queryParams()
            .filter { (key) ->
                // Replace width, height and mode params, if found.
                key != "width" && key != "height" && key != "mode"
            }
            .toMutableList()
            .apply {
                add(QueryKeyValuePair("width", width.toString()))
                add(QueryKeyValuePair("height", height.toString()))
                add(QueryKeyValuePair("dpr", scale.toString()))
                add(QueryKeyValuePair("mode", "${mode.modeString}"))
            }
    }

    private fun urlStringByReplacingQuery(url: URL, query: String): String {
        var result = url.toString()
        val oldQuery = url.query
        result = if (oldQuery.isNullOrBlank()) {
            "$result?$query"
        } else {
            // The old query is swapped by plain text replacement, so the first matching substring
            // in the full url string is replaced, not only the query part.
            result.replace(oldQuery, query)
        }
        return result
    }

    /**
     * Returns a centered image url string. The result can be used to pass into any call to the scaledImageUrl that takes in an image url string.
     * If centerX or centerY is not provided, both are ignored and the image url is returned unchanged.
     */
    fun centeredImageUrl(
        imageUrl: String,
        centerX: Float? = null,
        centerY: Float? = null
    ): String {
        // Both coordinates are required; if only one is given the url is returned unchanged.
        if (centerX == null || centerY == null) {
            return imageUrl
        }

        val url: URL = try {
            URL(imageUrl)
        } catch (e: MalformedURLException) {
            Log.error(e)
            return imageUrl
        }

        val queryParams = centeredQueryParamsByModifyingOriginalParams(url, centerX, centerY)
        val newQuery = queryStringFromQueryParams(queryParams)
        return urlStringByReplacingQuery(url, newQuery)
    }

    fun scaledImageUrl(
        imageUrl: String,
        targetSize: IntSize,
        scale: Int,
        mode: ScaledImageMode = ScaledImageMode.STRETCH,
        centerX: Float? = null,
        centerY: Float? = null
    ) = scaledImageUrl(
        imageUrl = imageUrl,
        width = targetSize.width,
        height = targetSize.height,
        scale = scale,
        mode = mode,
        centerX = centerX,
        centerY = centerY
    )

    /**
     * Returns a new image url string with scaled image size information.
     */
    fun scaledImageUrl(
        imageUrl: String,
        width: Int,
        height: Int,
        mode: ScaledImageMode = ScaledImageMode.STRETCH,
        scale: Int,
        centerX: Float? = null,
        centerY: Float? = null
    ): String {
        // Centering runs first so the center values become part of the cache key through the url
        // string.
        val centeredImageUrl = centeredImageUrl(imageUrl, centerX, centerY)
        val cacheKey = CoverUrlCacheKey(centeredImageUrl, width, height, mode, scale)
        return urlCache[cacheKey] ?: run {
            val url: URL = try {
                URL(centeredImageUrl)
            } catch (e: MalformedURLException) {
                Log.error(e)
                // A malformed url is returned as it came in and is not cached, so the parse is
                // retried on every call.
                return centeredImageUrl
            }

            val queryParams = queryParamsByModifyingOriginalParams(
                url = url,
                width = width,
                height = height,
                scale = scale,
                mode = mode
            )
            val newQuery = queryStringFromQueryParams(queryParams)
            val newUrl = urlStringByReplacingQuery(url, newQuery)
            urlCache.put(cacheKey, newUrl)
            newUrl
        }
    }
}
