/*
 * Pairs a Cronet request with its timeout handler; start does nothing for a canceled download.
 */
package fi.selbenix.common.urldownload

import org.chromium.net.UrlRequest

class Request(
    private val download: URLDownload,
    private val request: UrlRequest,
    private val timeoutHandler: CronetRequestTimeoutHandler
)
{
    fun start()
    {
        if (download.isCanceled) return
        request.start()
        // The connect and call timeouts are armed only once the request has been started.
        timeoutHandler.enableTimeouts(request)
    }
}
