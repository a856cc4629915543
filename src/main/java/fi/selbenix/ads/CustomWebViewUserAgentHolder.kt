package fi.selbenix.ads

/**
 * Holds a user agent that replaces the WebView default in ad and overlay web views; null keeps the
 * default.
 */
object CustomWebViewUserAgentHolder {
    /**
     * Volatile, so a value set on one thread is seen by web views created on another.
     */
    @Volatile
    private var customUserAgent: String? = null

    fun setCustomWebViewUserAgent(userAgent: String?) {
        customUserAgent = userAgent
    }

    fun customWebViewUserAgent(): String? = customUserAgent
}
