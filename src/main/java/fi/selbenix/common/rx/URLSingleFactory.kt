/*
 * Turns a URL download request into an RxJava Single that emits the response held in memory. The
 * factory from make runs its lambda on each subscription. The lambda gets a download from the
 * queue's factory, copies the request's method, headers, content type, upload bytes and timeout
 * onto it, attaches a completion listener, then queues it. The listener and the cancel hook share
 * one nullable reference to the download. It is cleared on completion, so a dispose after the
 * download has finished cancels nothing.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import io.reactivex.Single
import io.reactivex.SingleEmitter

/**
 * makeMemorySingle only delegates to this lambda, so any function from request to Single can be
 * passed in place of the queue-backed one.
 */
class URLSingleFactory(
    private val makeMemory: (URLDownloadRequest) -> Single<URLDownloadMemoryResponse>) {
    fun makeMemorySingle(request: URLDownloadRequest): Single<URLDownloadMemoryResponse> {
        return makeMemory(request)
    }

    companion object {

        fun make(queue: IUrlDownloadQueue): URLSingleFactory {
            return URLSingleFactory { request ->
                Single.create<URLDownloadMemoryResponse> { emitter ->
                    var cancelable: Cancelable? = null
                    val urlDownload = queue.getUrlDownloadFactory().downloadToMemory(request.url)
                    with(urlDownload) {
                        requestMethod = request.method
                        request.headers?.forEach { entry -> setRequestHeader(entry.key, entry.value) }
                        request.contentType?.let { setContentType(it) }
                        request.bytesToUpload?.let { setBytesToUpload(it) }
                        request.timeoutInMilliseconds?.let { setCallTimeout(it.toInt()) }
                        setListener(object : URLDownload.Listener() {
                            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                                cancelable = null
                                // After the subscriber has disposed, the result is dropped instead
                                // of being emitted.
                                if (!emitter.isDisposed) {
                                    if (success) {
                                        emitter.onSuccess(URLDownloadMemoryResponse.make(download))
                                    } else {
                                        // A failure that reports no exception is wrapped in a
                                        // generic one naming the URL, so the error always has a
                                        // cause.
                                        emitter.onError(DownloadError(
                                            request.url,
                                            e ?: Exception("Download failed: ${request.url}")))
                                    }
                                }
                            }
                        })
                    }
                    cancelable = urlDownload
                    queue.queueDownload(urlDownload, request.prioritized)
                    // Registered after queueing; a dispose that arrived earlier cancels the
                    // download as soon as this is set.
                    emitter.setCancellable { cancelable?.cancel() }
                }
            }
        }
    }
}
