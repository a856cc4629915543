/*
 * Receives Cronet's callbacks for one URLDownload and turns them into the download's state:
 * headers, status, ETag, progress, and body bytes written to the destination file or kept in
 * memory. onResponseStarted decides whether to read the body or to cancel with a recorded reason,
 * and onCanceled then maps that reason to success or failure. Each terminal callback stops the
 * timeout handler and closes the output. Unless the download itself was canceled, it then reports
 * to the download and the completion listener, or lets the retry handler run a retry. Redirects
 * are checked for scheme downgrades and may be replaced by a cookie retry.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import fi.selbenix.common.utils.getCaseInsensitive

import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.WritableByteChannel

import org.chromium.net.CronetException
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

class CronetRequestCallback private constructor(
        private val download: URLDownload,
        private val retryHandler: CronetRetryHandler,
        private val timeoutHandler: CronetRequestTimeoutHandler,
        private var listener: CronetRequestCompletionListener
) : UrlRequest.Callback() {

    /**
     * Set only when the body is read, so for responses canceled early it stays null and closing
     * does nothing.
     */
    private var outputStream: java.io.OutputStream? = null
    private var receiveChannel: WritableByteChannel? = null
    /**
     * Taken from the Content-Length header, or 0 when the header is absent, and passed as the
     * total in every progress update.
     */
    private var contentLength: Long = 0
    private var receivedBytes: Long = 0

    /**
     * Set just before onResponseStarted cancels the request, so onCanceled can tell these planned
     * cancels from any other cancel.
     */
    private var cancelReason: CancelReason? = null

    enum class CancelReason {
        UNSATISFIABLE_RANGE,
        FULL_FILE_ON_DISK,
        SKIP_BODY_DOWNLOAD
    }

    private fun closeOutputStream(outputStream: OutputStream?) {
        outputStream?.let { stream ->
            when (stream) {
                is ByteArrayOutputStream -> {
                    // An in-memory body reaches the download as a byte array only here, when the
                    // stream closes.
                    download.downloadedBytes = stream.toByteArray()
                    stream.close()
                }
                is FileOutputStream -> {
                    stream.flush()
                    stream.close()
                }
            }
        }
    }

    private fun prepareDownload() {
        outputStream = download.destinationFile?.let {
            // Opened in append mode when a resume may be tried, so a partial file keeps its bytes;
            // otherwise the file is overwritten.
            FileOutputStream(it, download.canTryResume())
        } ?: ByteArrayOutputStream()
        receiveChannel = Channels.newChannel(outputStream)
    }

    private fun shouldDownloadBody() = download.responseInterceptor.shouldDownloadBody(
            download.httpStatusCode,
            download.requestMethod,
            download.responseHeaders
    )

    override fun onReadCompleted(request: UrlRequest?, info: UrlResponseInfo?, byteBuffer: ByteBuffer?) {
        timeoutHandler.didRead()

        if (download.isCanceled) {
            request?.cancel()
            return
        }

        if (byteBuffer != null) {
            // flip sets the limit to the bytes Cronet filled and the position to 0, so only
            // received data is written; after the write the position equals the bytes written,
            // e.g. a 16384-byte chunk adds 16384 to receivedBytes.
            byteBuffer.flip()
        }

        try {
            receiveChannel?.write(byteBuffer)
        } catch (e: IOException) {
            Log.error(e)
            throw e
        }

        receivedBytes += (byteBuffer?.position() ?: 0)
        download.onProgressUpdate(receivedBytes, contentLength)

        if (byteBuffer != null) {
            // clear resets position and limit so the same buffer can be handed back to read for
            // the next chunk.
            byteBuffer.clear()
        }

        // Each read asks for one more onReadCompleted; without this call no further body data
        // arrives.
        request?.read(byteBuffer)
    }

    override fun onResponseStarted(request: UrlRequest?, info: UrlResponseInfo?) {
        timeoutHandler.didReceiveResponse()

        if (download.isCanceled) {
            request?.cancel()
            return
        }

        Log.verbose { "${download.url}: $info" }

        info?.allHeaders?.let { download.responseHeaders = HeaderUtils.getFlattenedHeaderFields(it) }

        info?.httpStatusCode?.let { download.httpStatusCode = it }

        // Only the first value of a repeated header is kept.
        info?.allHeaders?.getCaseInsensitive("ETag")?.let { download.etag = it.firstOrNull() }

        info?.allHeaders?.getCaseInsensitive("Content-Length")?.let {
            contentLength = it.firstOrNull()?.toLong() ?: 0L
        }

        download.setExpectedContentLength(contentLength)
        download.notifyListenerOnReceivedResponse()

        // Checks run in order: a 416 wins over everything, then a file already complete on disk,
        // then the interceptor's choice.
        when {
            // 416 is the reply to a Range header that starts past the end of the resource.
            info?.httpStatusCode == 416 -> {
                cancelReason = CancelReason.UNSATISFIABLE_RANGE
                request?.cancel()
            }
            retryHandler.isFullFileOnDisk(contentLength) -> {
                cancelReason = CancelReason.FULL_FILE_ON_DISK
                request?.cancel()
            }

            shouldDownloadBody() -> {
                prepareDownload()
                // One 64 KiB direct buffer is allocated here and reused for the whole body.
                request?.read(ByteBuffer.allocateDirect(64 * 1024))

                // truncate if resume not supported
                (outputStream as? FileOutputStream)?.run {
                    // The file was opened for appending when resume is possible, but only a 206
                    // Partial Content reply continues it; a 200 carrying the full body, for
                    // instance when the server ignored the Range header, must start from an empty
                    // file.
                    if (!download.canTryResume() || download.httpStatusCode != 206) {
                        channel.truncate(0)
                    }
                }

                timeoutHandler.didStartReading()
            }

            else -> {
                cancelReason = CancelReason.SKIP_BODY_DOWNLOAD
                request?.cancel()
            }
        }
    }

    override fun onCanceled(request: UrlRequest?, info: UrlResponseInfo?) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)

        if (download.isCanceled) {
            return
        }

        when {
            // A cancel with no recorded reason is reported as a failure only when the timeout
            // handler says the download timed out.
            cancelReason == null -> if (download.didTimeout()) {
                this.onFailed(request, info, TimeoutException())
            }
            cancelReason == CancelReason.UNSATISFIABLE_RANGE -> {
                Log.debug { "Failing request due to unsatisfiable range." }

                // the file on disk may already be complete; check for that on the next retry
                download.setCheckForFullFileInNextRetry(true)

                this.onFailed(request, info, UnsatisfiableRangeException())
            }
            cancelReason == CancelReason.FULL_FILE_ON_DISK -> {
                // Progress is reported as complete, e.g. 5000 of 5000, even though no body was
                // read.
                download.onProgressUpdate(contentLength, contentLength)
                this.onSucceeded(request, info)
            }
            cancelReason == CancelReason.SKIP_BODY_DOWNLOAD -> {
                this.onSucceeded(request, info)
            }
        }
    }

    override fun onRedirectReceived(request: UrlRequest?, info: UrlResponseInfo?, newLocationUrl: String?) {
        timeoutHandler.didReceiveResponse()

        if (download.isCanceled) {
            request?.cancel()
            return
        }

        Log.verbose { "Redirect: ${download.url} -> $newLocationUrl" }

        val previousUrl = info?.url
        // Null, meaning no check is made, when either URL is unknown.
        val shouldAllowRedirect = if (previousUrl != null && newLocationUrl != null) {
            shouldAllowRedirect(URL(previousUrl), newLocationUrl)
        } else {
            null
        }
        if (shouldAllowRedirect != null && !shouldAllowRedirect) {
            throw IOException("HTTP scheme changed, not allowing redirect")
        }

        // When the retry handler returns an action, the current request is canceled and the action
        // runs in its place; otherwise Cronet follows the redirect.
        retryHandler.cookieRedirectRequest(info, newLocationUrl)?.let {
            request?.cancel()
            it() // retry request
        }?: request?.followRedirect()
    }

    override fun onSucceeded(request: UrlRequest?, info: UrlResponseInfo?) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)

        if (download.isCanceled) {
            return
        }

        Log.debug { "Download completed successfully, URL: ${download.url}, status: ${download.httpStatusCode}" }

        // The download is notified before the completion listener.
        download.notifyListenerOnDownloadComplete(true, null)
        listener.onDownloadCompleted(download)
    }

    override fun onFailed(request: UrlRequest?, info: UrlResponseInfo?, error: CronetException?) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)

        if (download.isCanceled) {
            return
        }

        // If the retry handler supplies an action, it runs and nothing is reported yet; otherwise
        // the failure is reported to the download and then to the listener.
        retryHandler.retryRequest(error)?.let { it() }?: {
            Log.debug { "Download failed for URL: ${download.url}" }

            download.notifyListenerOnDownloadComplete(false, error)
            listener.onDownloadCompleted(download)
        }()
    }

    fun shouldAllowRedirect(previousUrl: URL, location: String?): Boolean {
        // location is resolved against the previous URL, so a relative one such as /next keeps the
        // old scheme and passes; http to https passes, while https to http does not.
        val url = URL(previousUrl, location)
        val sameProtocol = previousUrl.protocol == url.protocol
        val httpsUpgrade = previousUrl.protocol == "http" && url.protocol == "https"
        return sameProtocol || httpsUpgrade
    }

    companion object {
        fun callback(
            download: URLDownload,
            retryHandler: CronetRetryHandler,
            timeoutHandler: CronetRequestTimeoutHandler,
            listener: CronetRequestCompletionListener
        ): CronetRequestCallback? {

            // Returns null when the destination's parent directory is missing and cannot be
            // created; otherwise any needed directories exist afterwards.
            download.destinationFile?.let {
                val parentDir = it.parentFile
                if (parentDir != null) {
                    if (!parentDir.exists() && !parentDir.mkdirs()) {
                        Log.error { "Could not create parent directory for file at: $parentDir" }
                        return null
                    }
                }
            }

            return CronetRequestCallback(download, retryHandler, timeoutHandler, listener)
        }
    }
}
