/*
 * Supplies the URL and request building steps used by DistributionServiceHelper: joining a base
 * URL and a path, choosing between a literal endpoint and a template, wiring completion listeners,
 * and creating in-memory downloads with a timeout and optional headers. The query-string builders
 * produce paths that are appended to the endpoint.
 */
@file:JvmName("DistributionServiceHelperKt")

package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.util.Locale

/**
 * Adds a slash only when the base lacks one: "a.com" and "x" give "a.com/x", as does "a.com/"; a
 * null or empty base gives "/x". An app-config query becomes "a.com/?bundle_identifier=…".
 */
private fun appendPathToURL(url: String?, path: String): String {
    return if (url.isNullOrEmpty()) {
        "/$path"
    } else {
        when (url[url.length - 1]) {
            '/' -> "$url$path"
            else -> "$url/$path"
        }
    }
}

internal fun formatEndpoint(serverName: String?, contentEndpointTemplate: String): String {
    return when {
        // A full http or https URL passes through unchanged; any other value is put into the
        // template with the English locale, and a null one is formatted as the text "null".
        serverName?.startsWith("http://") == true -> serverName
        serverName?.startsWith("https://") == true -> serverName
        else -> String.format(Locale.ENGLISH, contentEndpointTemplate, serverName)
    }
}

internal fun configureCallback(
        request: URLDownload,
        callback: DistributionServiceHelper.DistributionServiceCallback
) {
    request.setListener(object : URLDownload.Listener() {
        override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
            callback.onRequestFinished(download, success, e)
        }
    })
}

fun configureDownload(
        url: URL,
        downloadQueue: IUrlDownloadQueue,
        etag: String? = null,
        authorization: String? = null
): URLDownload {
    val download = downloadQueue.getUrlDownloadFactory().downloadToMemory(url)
    // Reads time out after 60 000 ms; If-None-Match makes the request conditional on the stored
    // ETag.
    download.setReadTimeout(60 * 1000)
    etag?.let {
        download.setRequestHeader("If-None-Match", it)
    }
    authorization?.let {
        download.setRequestHeader("Authorization", it)
    }
    return download
}

fun configureUrlDownload(
        baseUrl: String,
        path: String,
        downloadQueue: IUrlDownloadQueue,
        etag: String? = null,
        authorization: String? = null
): URLDownload {
    return configureDownload(
            URLDownload.getUrlFromString(appendPathToURL(baseUrl, path)) ?: error("Invalid URL."),
            downloadQueue,
            etag,
            authorization
    )
}

fun configureUrlDownload(
        url: String,
        downloadQueue: IUrlDownloadQueue,
        etag: String? = null,
        authorization: String? = null
): URLDownload {
    return configureDownload(
            URLDownload.getUrlFromString(url) ?: error("Invalid URL."),
            downloadQueue,
            etag,
            authorization
    )
}

/**
 * Values are joined without URL encoding, so they must already be safe inside a query string.
 */
fun previewAppConfigPath(bundleIdentifier: String, buildVersion: String, deviceType: String): String {
    return "?preview_identifier=$bundleIdentifier" +
            "&build_version=$buildVersion" +
            "&device_type=$deviceType"
}

fun appConfigPath(
        bundleIdentifier: String,
        clientVersion: String,
        buildVersion: String,
        deviceType: String
): String {
    return "?bundle_identifier=$bundleIdentifier" +
            "&client_version=$clientVersion" +
            "&build_version=$buildVersion" +
            "&device_type=$deviceType"
}
