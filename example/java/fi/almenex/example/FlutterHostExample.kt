// The Flutter host example: the program's start. It stands in for the Flutter engine that loads
// the app's Android side (no registry serves the engine), with Robolectric as the Android host and
// the stand-ins of stubs/: it starts the backend stand-in on loopback, attaches the three plugins
// as Flutter's plugin registrant would, then plays the Dart side from a calls file (README).
package fi.almenex.example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import backend.BackendServer
import fi.almenex.native_webview.NativeWebViewFlutterApi
import fi.almenex.native_webview.NativeWebviewPlugin
import fi.almenex.prebid_integration.PrebidApi
import fi.almenex.prebid_integration.PrebidFlutterApi
import fi.almenex.prebid_integration.PrebidIntegrationPlugin
import fi.almenex.richie_integration.CoverImageMessage
import fi.almenex.richie_integration.RichieIntegrationEventApi
import fi.almenex.richie_integration.RichieIntegrationPlugin
import fi.almenex.richie_integration.RichieIntegrationSessionApi
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformViewRegistryImpl
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.nio.ByteBuffer

/**
 * Plays the Dart side of a Flutter app against three Android plugins inside Robolectric. run
 * starts BackendServer on a free port, grants the permissions, marks the network as having
 * internet, and attaches the plugins to one DartMessenger and one PlatformViewRegistryImpl, as the
 * engine would. It then turns each line of a calls file into a Pigeon message, a platform view or
 * a pause. Messages the plugins send to Dart are printed and answered with an empty reply. Because
 * the looper is paused, main-thread work only runs inside idle, so each step is followed by
 * idling.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class FlutterHostExample {

    /**
     * Carries messages both ways: listenAsDart installs the handlers for plugin-to-Dart messages,
     * and send injects Dart-to-plugin messages with sendFromDart.
     */
    private val messenger = DartMessenger()
    /**
     * Holds the view factories the plugins register through their binding; createView looks them
     * up by type name.
     */
    private val registry = PlatformViewRegistryImpl()
    private lateinit var app: Application
    private lateinit var activity: Activity
    /**
     * Platform view IDs start at 1 and go up by one per created view.
     */
    private var nextViewId = 1
    /**
     * Set for each calls line in run and read by send: true makes send block until the reply
     * arrives or 120 s pass.
     */
    private var waitForReply = true

    @Test
    fun run() {
        // The host.calls and host.data system properties override the default paths.
        val calls = File(System.getProperty("host.calls", "example/calls.txt"))
        val data = File(System.getProperty("host.data", "stubs/data/sample"))
        // Port 0 lets the server pick a free port. The returned base URL is what gets printed and
        // published.
        val baseUrl = BackendServer.start(0, data)
        // Publishes the backend's base URL under this property name for code in the same process.
        System.setProperty("TEST_RUNNER_SERVER_URL", baseUrl)
        println("backend stand-in: $baseUrl (data: $data)")

        app = RuntimeEnvironment.getApplication()
        // Android grants the manifest's install-time permissions when the app is installed.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE)
        // The device is online: its active network has internet access.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only the capabilities of the current active network are set; other networks keep their
        // defaults.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // setup takes the activity through create, start and resume before the binding hands it to
        // the plugins.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The Dart-side handlers are registered before any plugin attaches, so messages a plugin
        // sends while attaching already find a handler.
        listenAsDart()
        val plugins = listOf(RichieIntegrationPlugin(), NativeWebviewPlugin(), PrebidIntegrationPlugin())
        for (plugin in plugins) {
            // Every plugin gets the same application, messenger and registry. Only plugins that
            // implement ActivityAware also get the activity.
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger, registry))
            (plugin as? ActivityAware)?.onAttachedToActivity(ActivityPluginBinding { activity })
        }

        // Lines are trimmed; blank lines and lines starting with "#" are skipped.
        for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            // A call that ends in "&" is not waited for: its reply is printed when it comes.
            waitForReply = !line.endsWith("&")
            // The trailing "&" is removed before splitting on whitespace. For example,
            // "openEdition ed1 5 &" gives method "openEdition" with args [ed1, 5].
            val words = line.removeSuffix("&").trim().split(Regex("\\s+"))
            call(words[0], words.drop(1))
            // Each line gets 300 ms for the main looper and background work, even when the line
            // did not wait for its reply.
            idle(300)
        }
        BackendServer.stop()
    }

    /** Prints every message that the plugins send to Dart, and answers it as Dart's generated code does. */
    private fun listenAsDart() {
        // Maps each Dart-side API's channel prefix to the codec that API's messages are encoded
        // with.
        val apis = mapOf(
            "dev.flutter.pigeon.richie_integration.RichieIntegrationEventApi." to RichieIntegrationEventApi.codec,
            "dev.flutter.pigeon.native_webview.NativeWebViewFlutterApi." to NativeWebViewFlutterApi.codec,
            "dev.flutter.pigeon.prebid_integration.PrebidFlutterApi." to PrebidFlutterApi.codec
        )
        val methods = listOf("onProgressEvent", "onAnalyticsEvent", "webviewEvent", "contentHeightChanged", "sizeChanged")
        // Every prefix is paired with every method name, giving 3 × 5 = 15 channels, whichever of
        // them the API actually uses.
        for ((prefix, codec) in apis) for (method in methods) {
            messenger.setDartMessageHandler(prefix + method) { message, reply ->
                println("  <- ${prefix.substringAfterLast("pigeon.")}$method ${show(codec.decodeMessage(message))}")
                // The reply is an empty list encoded with the same codec.
                reply.reply(codec.encodeMessage(listOf<Any?>()))
            }
        }
    }

    private fun call(method: String, args: List<String>) {
        // A "-" argument or a missing position gives null, so optional arguments can be skipped in
        // the calls file.
        fun str(i: Int) = args.getOrNull(i)?.takeUnless { it == "-" }
        // toLong throws on text that is not a whole number, which ends the run.
        fun long(i: Int) = str(i)?.toLong()
        // Session calls are sent on the channel named after the method itself; the else branch
        // relies on this for methods not listed here.
        val session = "dev.flutter.pigeon.richie_integration.RichieIntegrationSessionApi.$method"
        when (method) {
            "initialize" -> send(session, RichieIntegrationSessionApi.codec, listOf(str(0), str(1)?.toDouble()))
            "setMaxZoomFactor" -> send(session, RichieIntegrationSessionApi.codec, listOf(str(0)?.toDouble()))
            "getEditions" -> send(session, RichieIntegrationSessionApi.codec,
                listOf(str(0)?.split(","), long(1), long(2), long(3)))
            "getEditionsForIds" -> send(session, RichieIntegrationSessionApi.codec, listOf(str(0)?.split(",")))
            "deleteEditionsBefore" -> send(session, RichieIntegrationSessionApi.codec, listOf(long(0)))
            "openEdition" -> {
                send(session, RichieIntegrationSessionApi.codec, listOf(str(0), long(1)))
                // Runs after the reply to openEdition, so any activity it started can be picked
                // up.
                showStartedReader()
            }
            "getCoverImage" -> send(session, RichieIntegrationSessionApi.codec,
                listOf(CoverImageMessage(str(0)!!, long(1)!!, long(2)!!)))
            "initializePrebid" -> send("dev.flutter.pigeon.prebid_integration.PrebidApi.initializePrebid",
                PrebidApi.codec, listOf(str(0), str(1), str(2)?.toBoolean()))
            "webview" -> createView(NativeWebviewPlugin.VIEW_TYPE, mapOf("uid" to str(0), "type" to str(1)?.toInt(),
                "url" to str(2), "autoPlay" to str(3)?.toBoolean(), "loop" to str(4)?.toBoolean()))
            "prebidView" -> createView("prebid-ad", listOf(str(0), str(1), "1", "", "", "", "example.com",
                emptyMap<String, String>(), mapOf(str(1)!!.substringAfterLast('/') to str(2)), emptyMap<String, List<String>>(),
                listOf(mapOf("width" to long(3), "height" to long(4))), true))
            "wait" -> idle(long(0) ?: 1000)
            else -> send(session, RichieIntegrationSessionApi.codec, args)
        }
    }

    /** Sends one Pigeon message to the plugins as Dart would, and waits for its reply. */
    private fun send(channel: String, codec: MessageCodec<Any?>, args: List<Any?>) {
        var answered = false
        // The reply callback prints the decoded reply, or "no handler" when no plugin listens on
        // the channel.
        messenger.sendFromDart(channel, codec.encodeMessage(args)) { reply ->
            println("  = ${if (reply == null) "no handler" else show(codec.decodeMessage(reply))}")
            answered = true
        }
        // For "&" lines the method returns at once; the reply is printed whenever a later idle
        // delivers it.
        if (!waitForReply) return
        val end = System.currentTimeMillis() + 120_000
        // Idles in 50 ms steps so the main looper keeps running and the reply can be delivered,
        // for up to 120 s.
        while (!answered && System.currentTimeMillis() < end) idle(50)
        if (!answered) println("  = no reply in 120 s")
    }

    /** Creates a platform view as the engine does when Dart shows one, and lays it out in the host activity. */
    private fun createView(type: String, args: Any) {
        // The creation arguments are encoded with StandardMessageCodec, as the engine passes them
        // to the factory. nextViewId is used and then incremented.
        val view = registry.createView(activity, type, nextViewId++,
            StandardMessageCodec.INSTANCE.encodeMessage(args)).view
        // Every view gets a fixed layout of 1080 × 600 pixels.
        activity.addContentView(view, ViewGroup.LayoutParams(1080, 600))
        println("  = $type view ${view.javaClass.simpleName}")
        idle(1000)
    }

    /** Launches the activity that openEdition started, as Android would, turns one page and saves a screenshot. */
    private fun showStartedReader() {
        // If openEdition started no activity, the reader step is skipped.
        val intent = shadowOf(app).nextStartedActivity ?: return
        @Suppress("UNCHECKED_CAST")
        val readerClass = Class.forName(intent.component!!.className) as Class<Activity>
        // The reader is built with the started intent, so it sees that intent's extras.
        val reader = Robolectric.buildActivity(readerClass, intent).setup().get()
        idle(2000)
        val root = reader.window.decorView
        println("  reader ${readerClass.simpleName} started, finishing=${reader.isFinishing}")
        swipeLeft(root)
        idle(2000)
        // coerceAtLeast(1) keeps createBitmap from getting a zero size, which it rejects, when the
        // view was never laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The host.screenshot property overrides the output path; parent directories are created
        // first.
        val png = File(System.getProperty("host.screenshot", "target/reader.png")).absoluteFile
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  reader screenshot: $png")
    }

    /** A finger swipe from right to left across the view: the next page. */
    private fun swipeLeft(view: View) {
        // The swipe runs along the view's middle row.
        val y = view.height / 2f
        val start = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, t: Long) =
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + t, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, view.width * 0.9f, 0)
        // Ten moves 10 ms apart, each 7 % of the width further left. For a width of 1080, x goes
        // from 972 on the down event to 216 on the tenth move.
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, view.width * (0.9f - step * 0.07f), step * 10L)
        // Lifts the finger at 20 % of the width, 110 ms after the down event.
        touch(MotionEvent.ACTION_UP, view.width * 0.2f, 110)
    }

    /** Lets the main looper and the background work run for a while. */
    private fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        // The do-while idles at least once, even for 0 ms.
        do {
            // With the paused looper, posted main-thread work runs only when idle is called here.
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives background threads time between looper drains.
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /**
     * Byte arrays print only their size; lists are shown element by element, recursively.
     */
    private fun show(value: Any?): String = when (value) {
        is ByteArray -> "<${value.size} bytes>"
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        else -> value.toString()
    }

    companion object {
        /** Runs the example under Robolectric (README: the start command). */
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs the test class outside a test runner and turns its result into the process exit
            // code.
            val result = JUnitCore().run(FlutterHostExample::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
