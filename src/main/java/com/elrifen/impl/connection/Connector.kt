package com.elrifen.impl.connection

import com.elrifen.impl.ElriFenException
import com.elrifen.impl.ElriFenResponseDeSerializer
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException

/**
 * Sends the commands of one request as a JSON array (see [RequestBuilder]) in a POST to the host and
 * reads the JSON array of answers. The profile travels in the host's cookies (see
 * [com.elrifen.impl.ProfileIdManager]); app ID, domain group and zone ID travel as query parameters.
 */
class Connector {

    companion object {
        internal const val API_PATH = "/api/v2/request"

        /** A host name without a scheme is reached over https. */
        fun baseUrl(hostName: String): String =
            if (hostName.contains("://")) hostName.trimEnd('/') else "https://$hostName"

        private val JSON = MediaType.parse("application/json; charset=utf-8")
        /**
         * This type token sends the whole answer array to ElriFenResponseDeSerializer instead of
         * Gson's reflection.
         */
        private val responsesType = object : TypeToken<Collection<ElriFenResponse>>() {}.type
    }

    private val httpClient = OkHttpClient()
    private val gson = GsonBuilder()
        .registerTypeAdapter(responsesType, ElriFenResponseDeSerializer())
        .create()

    /**
     * Volatile, so execute sees the latest setZoneId from any thread.
     */
    @Volatile
    private var zoneId: String? = null

    /**
     * Null stops the zoneId query parameter from being sent.
     */
    fun setZoneId(zoneId: String?) {
        this.zoneId = zoneId
    }

    /**
     * @param profileId sent instead of the profile cookie when given
     * @throws NotSupportedAPIException when the server rejects this API version
     * @throws ElriFenException when the request fails or the answer can't be read
     */
    fun execute(
        appId: String,
        hostName: String,
        commands: List<RequestCommand>,
        domainGroup: String?,
        profileId: String? = null
    ): ElriFenResponses {
        val url = HttpUrl.parse(baseUrl(hostName) + API_PATH)?.newBuilder()
            ?.addQueryParameter("appId", appId)
            ?.apply {
                if (domainGroup != null) addQueryParameter("domainGroup", domainGroup)
                zoneId?.let { addQueryParameter("zoneId", it) }
                if (profileId != null) addQueryParameter("profile", profileId)
            }
            ?.build() ?: throw ElriFenException("Invalid host name: $hostName")
        // A copy is passed, so RequestBuilder never changes the caller's list.
        val body = RequestBody.create(JSON, RequestBuilder(commands.toMutableList()).getRequests())
        val request = Request.Builder().url(url).post(body)
        // An explicit profile travels in the query, so the stored cookies are not attached.
        if (profileId == null) {
            CookieManager.instance?.getCookie(url.toString())?.let { request.header("Cookie", it) }
        }
        try {
            // use closes the response on every path, including the throws below.
            httpClient.newCall(request.build()).execute().use { response ->
                if (response.code() == 410) {
                    throw NotSupportedAPIException("API not supported: HTTP 410 from $url")
                }
                if (!response.isSuccessful) {
                    throw ElriFenException("HTTP ${response.code()} from $url")
                }
                // An empty or missing body parses to null and yields no answers.
                val responses: Collection<ElriFenResponse>? =
                    gson.fromJson(response.body()?.string() ?: "", responsesType)
                return ElriFenResponses(responses ?: emptyList())
            }
        } catch (e: IOException) {
            throw ElriFenException("Request to $url failed", e)
        } catch (e: JsonParseException) {
            throw ElriFenException("Unreadable answer from $url", e)
        } catch (e: IllegalStateException) {
            throw ElriFenException("Unreadable answer from $url", e)
        }
    }
}
