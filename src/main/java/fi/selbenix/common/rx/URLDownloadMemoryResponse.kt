package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.getCaseInsensitive

/**
 * The result of a finished memory download: status code, response headers and body.
 */
class URLDownloadMemoryResponse(
    val statusCode: Int,
    val headers: Map<String, String>,
    val bytes: ByteArray
) {
    /**
     * The value of a response header; the name's case is ignored.
     */
    fun responseHeader(name: String): String? = headers.getCaseInsensitive(name)

    companion object {
        // A download without headers or body gives an empty map and an empty array, so callers
        // never see null.
        @JvmStatic
        fun make(download: URLDownload): URLDownloadMemoryResponse =
            URLDownloadMemoryResponse(
                download.httpStatusCode,
                download.responseHeaders ?: emptyMap(),
                download.downloadedBytes ?: ByteArray(0)
            )
    }
}
