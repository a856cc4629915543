package fi.selbenix.common.urldownload

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.utils.postDelayed
import org.chromium.net.UrlRequest

/**
 * Ad hoc timeouts for a Cronet request.
 * The connect timeout starts together with the call timeout when the request is started.
 * Whenever a response or data is received, all timeouts are cleared and the read and call
 * timeouts are started again.
 * On timeout the request is canceled and the download is marked as timed out.
 * All timeouts are posted to handlers on the main looper.
 */

class CronetRequestTimeoutHandler(private val urlDownload: URLDownload)
{
    /**
     * Each timeout gets its own handler so clearing one kind never needs to touch the callbacks of
     * another.
     */
    private var readTimeoutHandler: Handler? = null
    private var connectTimeoutHandler: Handler? = null
    private var callTimeoutHandler: Handler? = null
    private var request: UrlRequest? = null

    init {
        // Reset here so a download reused for a retry or redirect does not keep the flag from an
        // earlier attempt.
        urlDownload.setDidTimeout(false)
    }

    private fun clearTimeouts()
    {
        connectTimeoutHandler?.removeCallbacksAndMessages(null)
        readTimeoutHandler?.removeCallbacksAndMessages(null)
        callTimeoutHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Handlers are nulled after clearing, so a late didRead or didReceiveResponse cannot post
     * fresh timeouts for a request that is already canceled.
     */
    private fun timeout()
    {
        Log.debug { "Request timed out." }
        clearTimeouts()
        connectTimeoutHandler = null
        readTimeoutHandler = null
        callTimeoutHandler = null
        // The flag is set before cancel so that whatever reacts to the cancellation already sees
        // the download as timed out.
        urlDownload.setDidTimeout(true)
        request?.cancel()
        request = null
    }

    private val connectTimeout: Long
        get() = urlDownload.connectTimeout.toLong()

    private val readTimeout: Long
        get() = urlDownload.readTimeout.toLong()

    private val callTimeout: Long
        get() = urlDownload.callTimeout.toLong()

    fun didReceiveResponse()
    {
        didReceiveData()
    }

    fun didStartReading()
    {
        didReceiveData()
    }

    fun didRead()
    {
        didReceiveData()
    }

    /**
     * Handlers stay set, so another data callback after completion would post the read and call
     * timeouts again.
     */
    fun didComplete()
    {
        clearTimeouts()
    }

    /**
     * Only connect and call timeouts start here; the read timeout waits for the first response or
     * data.
     */
    fun enableTimeouts(request: UrlRequest)
    {
        this.request = request
        connectTimeoutHandler = Handler(Looper.getMainLooper())
        readTimeoutHandler = Handler(Looper.getMainLooper())
        callTimeoutHandler = Handler(Looper.getMainLooper())
        connectTimeoutHandler?.postDelayed(connectTimeout) { timeout() }
        callTimeoutHandler?.postDelayed(callTimeout) { timeout() }
    }

    private fun didReceiveData()
    {
        // The connect timeout is cleared for good here, because later data callbacks never post it
        // again.
        clearTimeouts()
        readTimeoutHandler?.postDelayed(readTimeout) { timeout() }
        // The call timeout restarts on every callback, so it measures inactivity since the last
        // response or data rather than total request time.
        callTimeoutHandler?.postDelayed(callTimeout) { timeout() }
    }
}
