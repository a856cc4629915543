/*
 * Gets the WebView CookieManager, logging any failure and returning null instead of throwing.
 */
package com.elrifen.impl.connection

import com.elrifen.impl.configuration.Logger

object CookieManager {
    private val logger = Logger.getInstance("BC_CONNECTOR")
    /**
     * The getter runs on every read, so callers must check for null each time.
     */
    val instance: android.webkit.CookieManager?
        get() = try {
            android.webkit.CookieManager.getInstance()
        } catch (e: IllegalArgumentException) {
            logger.error("Unable to retrieve CookieManager: " + e.message)
            null
        } catch (e: Throwable) {
            logger.error("Exception caught when retrieving a CookieManager: " + e.message, e)
            null
        }
}
