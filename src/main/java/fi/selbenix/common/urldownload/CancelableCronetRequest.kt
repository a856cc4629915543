/*
 * Wraps a Cronet UrlRequest as a Cancelable; cancel stops the request and then sets isCanceled,
 * which only this class can change.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.Cancelable
import org.chromium.net.UrlRequest

class CancelableCronetRequest(private val request: UrlRequest) : Cancelable {
    override var isCanceled: Boolean = false
        private set

    override fun cancel() {
        request.cancel()
        isCanceled = true
    }
}
