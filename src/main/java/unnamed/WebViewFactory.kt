/*
 * Turns the creation parameters of a Flutter platform view into a WebViewPlatformView. It reads a
 * content type, url and uid from the parameter map and builds either Flowplayer or HTML content
 * from them, which the new view then loads.
 */
package unnamed

import android.content.Context

import fi.almenex.native_webview.ContentType
import fi.almenex.native_webview.FlowplayerContent
import fi.almenex.native_webview.HtmlContent

import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

import io.flutter.plugin.common.StandardMessageCodec

class WebViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, creationParams: Any?): PlatformView {
        // The parameters must be a map, and url and uid must be strings. If either of those is
        // missing, the casts below throw.
        val args = creationParams as Map<*, *>

        val typeRaw = args["type"] as? Int ?: 0
        val url = args["url"] as String
        val uid = args["uid"] as String

        // A missing or non-Int type becomes 0. Any raw value that ofRaw cannot map falls back to
        // FLOWPLAYER.
        return when (ContentType.ofRaw(typeRaw) ?: ContentType.FLOWPLAYER) {
            ContentType.FLOWPLAYER -> {
                // Only Flowplayer content reads autoPlay and loop, and each is false when absent
                // or not a Boolean.
                val autoPlay = args["autoPlay"] as? Boolean ?: false
                val loop = args["loop"] as? Boolean ?: false
                val content = FlowplayerContent(
                    ContentType.FLOWPLAYER,
                    url = url,
                    uid = uid,
                    autoPlay = autoPlay,
                    loop = loop
                )
                WebViewPlatformView(context, content)
            }

            ContentType.HTML -> {
                val content = HtmlContent(ContentType.HTML, url = url, uid)
                WebViewPlatformView(context, content)
            }
        }
    }
}
