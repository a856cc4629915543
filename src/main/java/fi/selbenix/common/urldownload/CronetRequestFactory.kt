/*
 * Builds Cronet UrlRequests for URLDownloads on a shared engine and executor. request creates a
 * timeout handler and passes it, together with a new or given retry handler, to a
 * CronetRequestCallback. It then sets the method, headers, resume range and upload body. Finally
 * it stores a cancelable wrapper on the download and returns the pieces as a Request.
 */
package fi.selbenix.common.urldownload

import androidx.annotation.WorkerThread

import fi.selbenix.common.utils.getCaseInsensitive

import java.util.concurrent.Executor

import org.chromium.net.CronetEngine
import org.chromium.net.UrlRequest
import org.chromium.net.apihelpers.UploadDataProviders

class CronetRequestFactory(
        private val engine: CronetEngine,
        private val requestExecutor: Executor,
        private val listener: CronetRequestCompletionListener
) {
    @WorkerThread
    private fun cronetRequest(download: URLDownload, retryHandler: CronetRetryHandler?, timeoutHandler: CronetRequestTimeoutHandler, fullFileCheck: Boolean, overrideUrl: String?): UrlRequest {
        // overrideUrl, when given, replaces the download's own URL.
        val cronetUrl = overrideUrl ?: download.url.toString()

        val requestCallback = CronetRequestCallback.callback(
                download,
                retryHandler ?: CronetRetryHandler(download, this),
                timeoutHandler,
                listener
        )
        val requestBuilder = engine.newUrlRequestBuilder(cronetUrl, requestCallback, requestExecutor)
        requestBuilder.setHttpMethod(download.requestMethodString())

        download.requestHeaders?.keys?.forEach { key ->
            download.requestHeaders?.get(key)?.let { value ->
                requestBuilder.addHeader(HeaderUtils.lossyConvertToAscii(key), HeaderUtils.lossyConvertToAscii(value))
            }
        }

        download.destinationFile?.let {
            if (it.exists() && download.canTryResume()) {
                val fileLength = it.length()
                if (fileLength > 0) {
                    // For an existing 1000-byte file the header is bytes=1000-, but with
                    // fullFileCheck it is bytes=999-, so a complete file still yields one byte
                    // instead of a 416; rangeBeginValue records that start.
                    val rangeEnd = if (fullFileCheck) fileLength - 1 else fileLength
                    download.rangeBeginValue = rangeEnd
                    requestBuilder.addHeader("Range", "bytes=$rangeEnd-")
                }
            }
        }

        download.bytesToUpload?.let {
            // A caller's own Content-Type header, matched in any case, is kept; otherwise the
            // download's contentType, or application/octet-stream when that is null, is added.
            if(download.requestHeaders?.getCaseInsensitive("content-type") == null) {
                download.contentType?.let {
                    requestBuilder.addHeader("Content-Type", download.contentType)
                }?: run {
                    requestBuilder.addHeader("Content-Type", "application/octet-stream")
                }
            }

            requestBuilder.setUploadDataProvider(UploadDataProviders.create(it), requestExecutor)
        }

        val networkRequest = requestBuilder.build()
        // The download holds the built request wrapped in CancelableCronetRequest.
        download.networkRequest = CancelableCronetRequest(networkRequest)

        return networkRequest
    }

    @JvmOverloads
    @WorkerThread
    fun request(download: URLDownload, retryHandler: CronetRetryHandler? = null, fullFileCheck: Boolean = false, overrideUrl: String? = null): Request {
        // The same timeout handler goes to both the callback and the returned Request.
        val timeoutHandler = CronetRequestTimeoutHandler(download)
        val request = cronetRequest(download, retryHandler, timeoutHandler, fullFileCheck, overrideUrl)
        return Request(download, request, timeoutHandler)
    }
}
