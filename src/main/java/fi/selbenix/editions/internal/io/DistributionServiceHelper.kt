/*
 * Builds HTTP requests for app configuration and issue metadata against a distribution endpoint,
 * attaches the caller's callback and queues each request on the shared download queue. The base
 * URL is worked out once at construction, and every request carries the optional ETag and
 * Authorization headers. Each request is returned as a Cancelable, so the caller can stop it after
 * it has been queued.
 */
package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.util.Locale

internal class DistributionServiceHelper @JvmOverloads constructor(
        endpoint: String?,
        private val downloadQueue: IUrlDownloadQueue,
        private val contentEndpointTemplate: String,
        private val versionPrefix: String,
        private val authorization: String? = null,
        private val etag: String? = null,
        private val editionsIssuesListUrl: String? = null
) {
    private val urlString = formatEndpoint(endpoint, contentEndpointTemplate)

    private fun getUrlDownloadForPath(path: String): URLDownload {
        return configureUrlDownload(urlString, path, downloadQueue, etag, authorization)
    }

    fun performGetAppConfigRequest(
            bundleIdentifier: String,
            clientVersion: String,
            buildVersion: String,
            deviceType: String,
            callback: DistributionServiceCallback
    ): Cancelable {
        val path = appConfigPath(bundleIdentifier, clientVersion, buildVersion, deviceType)
        val request = getUrlDownloadForPath(path)
        configureCallback(request, callback)
        downloadQueue.queueDownload(request)

        return request
    }

    private fun performIssuesRequest(
            callback: DistributionServiceCallback
    ): Cancelable {
        // A configured editionsIssuesListUrl is used as the full URL; otherwise versionPrefix is
        // joined directly to the file name, e.g. "v2/" gives "v2/issues_metadata.json", so the
        // prefix must bring its own trailing slash.
        val request = editionsIssuesListUrl?.let {
            getUrlDownload(it)
        } ?: getUrlDownloadForPath(
                String.format(
                        Locale.US,
                        "%sissues_metadata.json",
                        versionPrefix
                )
        )
        // The listener is set before queuing, so the callback is already in place when the queue
        // can start the download.
        configureCallback(request, callback)
        downloadQueue.queueDownload(request)

        return request
    }

    private fun getUrlDownload(url: String): URLDownload {
        return configureUrlDownload(url, downloadQueue, etag, authorization)
    }

    fun performGetIssuesAnonymousRequest(
            callback: DistributionServiceCallback
    ): Cancelable = performIssuesRequest(callback)

    /**
     * Callback to inform about downloading Distribution Service related data fails or succeeds.
     */
    interface DistributionServiceCallback {
        fun onRequestFinished(download: URLDownload, success: Boolean, e: Exception?)
    }
}
