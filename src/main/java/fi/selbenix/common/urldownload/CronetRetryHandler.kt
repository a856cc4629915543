/*
 * Decides how a failed or redirected Cronet request continues: each method returns the next
 * attempt as a lambda for the caller to run, or null to stop. Every retry builds a new request for
 * the same download through requestFactory and passes this handler along, so the retry count
 * carries across attempts.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import org.chromium.net.CronetException
import org.chromium.net.NetworkException
import org.chromium.net.UrlResponseInfo

/**
 * Keeps track of retry count and contains special case handling for retries.
 */

class CronetRetryHandler(private val download: URLDownload, private val requestFactory: CronetRequestFactory)
{
    /**
     * A negative maxRetryCount on the download falls back to 3 retries, and zero turns retries
     * off.
     */
    private val maxRetryCount = if (download.maxRetryCount>=0) download.maxRetryCount else 3
    private var retryCount = 0

    /**
     * Returns null when the response info, the redirect URL or a Set-Cookie header is missing;
     * otherwise all Set-Cookie values are joined with ";" into the download's Cookie header before
     * the request to redirectUrl is built.
     */
    fun cookieRedirectRequest(info: UrlResponseInfo?, redirectUrl: String?): (() -> Unit)?
    {
        return if (redirectUrl==null||info==null) null else {
            val cookieKey = "Set-Cookie"
            val headers: Map<String, List<String>>? = info.allHeaders
            val cookies: List<String>? = headers?.get(cookieKey)
            if (cookies!=null)
            {
                download.setRequestHeader("Cookie", cookies.joinToString(";"))
                return { requestFactory.request(download, this, overrideUrl = redirectUrl).start() }
            } else null
        }
    }

    fun retryRequest(error: CronetException?): (() -> Unit)?
    {
        if (retryCount>=maxRetryCount) return null
        // Counted before a strategy is chosen, so the full-file check and immediate retries also
        // use up an attempt.
        retryCount++
        if (error is UnsatisfiableRangeException&&download.checkForFullFileInNextRetry()) {
            Log.debug { "Checking if file already exists on disk in full" }
            return { requestFactory.request(download, this, true).start() }
        }
        if (error is NetworkException) {
            Log.debug { "Retrying immediately" }
            if (error.immediatelyRetryable()) {
                return { requestFactory.request(download, this).start() }
            }
            // no retry for these network error codes
            if (error.errorCode==1||error.errorCode==2) return null
        }
        return {
            // The delay grows with the count: the first retry waits 1 second, the second 3 and the
            // third 5, and the sleep blocks whichever thread runs the lambda.
            val delay = 2L * retryCount - 1
            Log.debug { "Retrying after $delay seconds." }
            runCatching { Thread.sleep(delay * 1000) }.onFailure { Log.warn(it) }
            requestFactory.request(download, this).start()
        }
    }

    fun isFullFileOnDisk(contentLength: Long): Boolean {
        return download.checkForFullFileInNextRetry()&&contentLength==1L
    }
}
