/*
 * Builds a WebViewWrapper from the context, base path and nested-scroll flag, then applies the
 * custom user agent when one is set.
 */
package fi.selbenix.ads

import android.content.Context

internal object WebViewWrapperFactory {
    @JvmOverloads
    fun webViewWrapper(
        context: Context,
        basePath: String?,
        nestedScroll: Boolean = false
    ): WebViewWrapper =
        WebViewWrapper(context, basePath, nestedScroll).apply {
            CustomWebViewUserAgentHolder.customWebViewUserAgent()?.let {
                view.settings.userAgentString = it
            }
        }
}
