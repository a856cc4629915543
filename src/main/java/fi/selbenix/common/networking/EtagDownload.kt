/*
 * Wraps a URLDownload in a conditional request. The delegate's stored etag is sent as
 * If-None-Match, the download is queued, and on completion the HTTP status is classified as
 * success, not-modified or failure. Only on success is the delegate's etag replaced by the
 * response's, so a 304 keeps the old one. The isDownloading flag is set before queuing and cleared
 * in the completion listener, so a call made while a download is still running returns without
 * queuing anything.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

class EtagDownload (private val download: URLDownload, private val downloadQueue: IUrlDownloadQueue) {
    private var isDownloading: Boolean = false

    interface Delegate {
        var etag: String?
        fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result)
    }

    enum class Result {
        SUCCESS,
        NOT_MODIFIED,
        FAILED
    }

    fun download(delegate: Delegate) {
        if (isDownloading) {
            return
        }

        delegate.etag?.let {
            download.setRequestHeader("If-None-Match", it)
            download.setCanTryResume(false)
        }

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                isDownloading = false

                val result = result(download, success)
                if (result == Result.SUCCESS) {
                    delegate.etag = download.etag
                }
                if (result == Result.FAILED) {
                    Log.error(exception ?: Exception("Unknown error in download. HTTP status code: ${download.httpStatusCode}"))
                }
                delegate.onDownloadCompleted(download, result)
            }
        })
        isDownloading = true
        downloadQueue.queueDownload(download)
    }

    companion object {
        /**
         * Success requires both the success flag and status 200 or 206. Status 304 gives
         * NOT_MODIFIED whatever the flag says. Anything else is FAILED, for example 500, or a 301
         * even when success is true.
         */
        fun result(download: URLDownload, success: Boolean): Result {
            val didAcceptFullContent = (download.httpStatusCode == 200)
            val didAcceptPartialContent = (download.httpStatusCode == 206)
            val wasNotModified = download.httpStatusCode == 304

            if (success && (didAcceptFullContent || didAcceptPartialContent)) {
                return Result.SUCCESS
            }
            if (wasNotModified) {
                return Result.NOT_MODIFIED
            }
            return Result.FAILED
        }
    }

}
