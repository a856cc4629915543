package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/**
 * What a memory download is to send: the URL, method, headers and body, a call timeout and its
 * place in the queue.
 */
data class URLDownloadRequest(
    val url: URL,
    val method: URLDownload.RequestMethod = URLDownload.RequestMethod.GET,
    val headers: Map<String, String>? = null,
    val contentType: ContentType? = null,
    val bytesToUpload: ByteArray? = null,
    val timeoutInMilliseconds: Long? = null,
    val prioritized: Boolean = false
)
