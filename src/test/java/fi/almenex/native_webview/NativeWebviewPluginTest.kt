/*
 * Robolectric tests of the web view platform view. The view is created through the registry with
 * Dart-style creation arguments; the page's JavaScript bridges and the WebViewClient are then
 * driven by hand. listen installs a Dart-side handler for one Flutter API method that records the
 * decoded event in received and answers success. The main looper is idled so that posted work
 * delivers events before the checks.
 */
package fi.almenex.native_webview

import android.os.Looper
import android.view.View
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformViewRegistryImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.WebViewPlatformView
import java.time.Duration

/** The web view platform view as Dart creates it through the registered factory. */
@RunWith(RobolectricTestRunner::class)
class NativeWebviewPluginTest {
    private val context = RuntimeEnvironment.getApplication()
    private val messenger = DartMessenger()
    private val registry = PlatformViewRegistryImpl()
    private val binding = FlutterPluginBinding(context, messenger, registry)
    /**
     * Attached at construction, so each test instance has its factory registered. detach undoes it
     * after the test.
     */
    private val plugin = NativeWebviewPlugin().also { it.onAttachedToEngine(binding) }
    private val received = mutableListOf<Any?>()

    @After
    fun detach() = plugin.onDetachedFromEngine(binding)

    /** Dart's handler for a NativeWebViewFlutterApi method: keeps the event, answers success. */
    private fun listen(method: String) {
        val codec = NativeWebViewFlutterApi.codec
        messenger.setDartMessageHandler("dev.flutter.pigeon.native_webview.NativeWebViewFlutterApi.$method") { message, reply ->
            received.add((codec.decodeMessage(message) as List<*>)[0])
            // A one-element list holding null is the success reply for a method that returns
            // nothing.
            reply.reply(codec.encodeMessage(listOf(null)))
        }
    }

    /**
     * Creation arguments travel as a StandardMessageCodec-encoded map, with view id 1.
     */
    private fun createView(args: Map<String, Any?>): WebViewPlatformView =
        registry.createView(context, NativeWebviewPlugin.VIEW_TYPE, 1,
            StandardMessageCodec.INSTANCE.encodeMessage(args)) as WebViewPlatformView

    @Test
    fun flowplayerViewReportsItsHeightAndPlayerStatus() {
        listen("contentHeightChanged")
        listen("webviewEvent")
        // Type 0 gives a view with the player bridge. The type 1 view at 641 has none.
        val view = createView(mapOf("type" to 0, "url" to "https://video.test/player", "uid" to "w1", "autoPlay" to true))
        // The view stays invisible until the page reports a height.
        assertEquals(View.INVISIBLE, view.view.visibility)

        // What the page's scripts call on the bridges the view gave it.
        val webView = shadowOf(view.webView)
        val heightBridge = webView.getJavascriptInterface("android") as WebViewPlatformView.HeightBridge
        heightBridge.onHeightChanged(480.0)
        (webView.getJavascriptInterface("FlowplayerEvent") as FlowplayerEvents).postMessage("{\"type\":\"playing\"}")
        // Advances the main looper by 300 ms so work posted from the bridges, delayed or not, runs
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

        // The height event comes first, then the status, and the player's "playing" message maps
        // to Status.PLAYING.
        assertEquals(listOf(HeightEvent("w1", 480.0), WebviewEvent("w1", Status.PLAYING)), received)
        // The first height report reveals the view.
        assertEquals(View.VISIBLE, view.view.visibility)
    }

    @Test
    @Suppress("DEPRECATION")
    fun loadErrorIsReported() {
        listen("webviewEvent")
        val view = createView(mapOf("type" to 1, "url" to "https://page.test/", "uid" to "h1"))
        val webView = shadowOf(view.webView)
        // HTML content has no player bridge.
        assertEquals(null, webView.getJavascriptInterface("FlowplayerEvent"))
        webView.webViewClient.onReceivedError(view.webView, -2, "host lookup", "https://page.test/")
        // Two load errors for the same page produce only one ERROR event (648).
        webView.webViewClient.onReceivedError(view.webView, -1, "unknown", "https://page.test/")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(WebviewEvent("h1", Status.ERROR)), received)
    }
}
