package fi.selbenix.editions.internal

import fi.selbenix.common.interfaces.Cancelable

/**
 * Returned when a request failed before any work was started; there is nothing left to cancel.
 */
internal class ErrorCancelable : Cancelable {
    override var isCanceled: Boolean = false
        private set

    /**
     * Only records the flag, because no work exists to stop.
     */
    override fun cancel() {
        isCanceled = true
    }
}
