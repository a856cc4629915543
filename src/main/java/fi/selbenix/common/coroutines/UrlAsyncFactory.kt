/*
 * Turns the callback-based download queue into suspend functions. A request becomes an in-memory
 * download set up with method, headers, content type, body and timeout. The download is then
 * queued, and the coroutine resumes from its completion listener. Cancelling the coroutine cancels
 * the download, and a completion that arrives after cancellation is ignored.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.URLDownloadMemoryResponse
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import kotlinx.coroutines.suspendCancellableCoroutine
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class UrlAsyncFactory(private val queue: IUrlDownloadQueue) {

    /**
     * URL(url) throws MalformedURLException before anything is queued if the string is not a valid
     * URL.
     */
    suspend fun makeMemory(url: String): URLDownloadMemoryResponse {
        return makeMemory(URLDownloadRequest(URL(url)))
    }

    suspend fun makeMemory(request: URLDownloadRequest): URLDownloadMemoryResponse {
        return suspendCancellableCoroutine { continuation ->
            val download = queue.getUrlDownloadFactory().downloadToMemory(request.url)
            download.requestMethod = request.method

            request.headers?.forEach { (headerField, value) ->
                download.setRequestHeader(headerField, value)
            }
            request.contentType?.let { download.setContentType(it) }
            request.bytesToUpload?.let { download.bytesToUpload = it }
            request.timeoutInMilliseconds?.let { download.callTimeout = it.toInt() }

            download.setListener(object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                    // After cancellation the coroutine has already finished, so resuming it here
                    // is skipped.
                    if (continuation.isCancelled) {
                        return
                    }
                    if (success) {
                        continuation.resume(URLDownloadMemoryResponse.make(download))
                    } else {
                        // Failures become a plain Exception that carries the URL and the cause's
                        // message, but not the cause object itself.
                        continuation.resumeWithException(Exception("Download failed: ${request.url} - ${e?.localizedMessage}"))
                    }
                }
            })

            continuation.invokeOnCancellation {
                download.cancel()
            }

            // Queued last, after the listener and cancellation handler are in place, so no
            // completion or cancel can arrive before they exist.
            queue.queueDownload(download)
        }
    }
}
