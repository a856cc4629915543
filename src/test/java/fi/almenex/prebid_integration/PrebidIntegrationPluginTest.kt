package fi.almenex.prebid_integration

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformViewRegistryImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The prebid plugin as the engine attaches it, with Dart's calls and views. */
@RunWith(RobolectricTestRunner::class)
class PrebidIntegrationPluginTest {
    private val context = RuntimeEnvironment.getApplication()
    private val messenger = DartMessenger()
    private val registry = PlatformViewRegistryImpl()
    private val binding = FlutterPluginBinding(context, messenger, registry)
    private val plugin = PrebidIntegrationPlugin()
    private val codec = PrebidApi.codec

    @Before
    fun attach() {
        // Attached in the engine's order: engine first, then activity.
        plugin.onAttachedToEngine(binding)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        plugin.onAttachedToActivity(ActivityPluginBinding { activity })
    }

    @After
    fun detach() = plugin.onDetachedFromEngine(binding)

    private fun initializePrebid(accountId: String, serverUrl: String): Any? {
        var answer: Any? = null
        // Arguments in Pigeon order: account id, server URL, then false.
        messenger.sendFromDart("dev.flutter.pigeon.prebid_integration.PrebidApi.initializePrebid",
            codec.encodeMessage(listOf(accountId, serverUrl, false))) { answer = codec.decodeMessage(it) }
        // The reply comes through the main looper; idling delivers it before returning.
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    @Test
    fun initializeFailsOnABadServerAndThenSucceeds() {
        // A failure answers with a three-item list: the error code, then two nulls.
        assertEquals(listOf("failedToInitialize", null, null), initializePrebid("acct-1", "ftp://prebid.test"))
        // A failure leaves the manager uninitialized, so the next call initializes again.
        assertEquals(listOf(null), initializePrebid("acct-1", "https://prebid.test/openrtb2/auction"))
    }

    @Test
    fun initializeAgainAfterASuccessAnswersAtOnce() {
        assertEquals(listOf(null), initializePrebid("acct-1", "https://prebid.test/openrtb2/auction"))
        // A Dart hot restart calls again; the manager is already initialized.
        assertEquals(listOf(null), initializePrebid("acct-1", "https://prebid.test/openrtb2/auction"))
    }

    /** Creates a banner view from the ad data's fields and returns the size events it sends Dart. */
    private fun bannerSizes(viewId: Int, args: List<Any?>): List<Any?> {
        val sizes = mutableListOf<Any?>()
        // The listener is set before the view exists, so a size sent during creation is kept.
        messenger.setDartMessageHandler("dev.flutter.pigeon.prebid_integration.PrebidFlutterApi.sizeChanged") { message, reply ->
            sizes.add((PrebidFlutterApi.codec.decodeMessage(message) as List<*>)[0])
            reply.reply(PrebidFlutterApi.codec.encodeMessage(listOf(null)))
        }
        val view = registry.createView(context, "prebid-ad", viewId, StandardMessageCodec.INSTANCE.encodeMessage(args))
        shadowOf(Looper.getMainLooper()).idle()
        // Disposed after idling, so the sizes sent while the view was alive are all collected.
        view.dispose()
        return sizes
    }

    @Test
    fun bannerViewReportsItsSize() {
        // Dart sends the ad data's fields as a plain list; small integers travel as 32-bit ints.
        val args = listOf("ad-1", "/1234/news/top", "c-77", "", "", "https://play.test/app", "news.test",
            mapOf<String, String>(), mapOf("top" to "prebid-top"), mapOf("section" to listOf("news", "local")),
            listOf(mapOf("width" to 320, "height" to 50), mapOf("width" to 300, "height" to 250)), true)

        // The banner loads at the first requested size; with no creative WebView to measure, the
        // slot's size goes to Dart.
        assertEquals(listOf(SizeEvent("ad-1", 50.0, 320.0)), bannerSizes(7, args))
    }

    @Test
    fun bannerWithoutAPrebidAdUnitStillLoadsTheGamAd() {
        // Prebid is enabled, but the map has no entry for "top".
        val args = listOf("ad-2", "/1234/news/top", "c-77", "", "", "https://play.test/app", "news.test",
            mapOf<String, String>(), mapOf("bottom" to "prebid-bottom"), mapOf<String, List<String>>(),
            listOf(mapOf("width" to 320, "height" to 50)), true)

        // The same single size arrives as with an ad unit, so the missing entry doesn't stop the
        // load.
        assertEquals(listOf(SizeEvent("ad-2", 50.0, 320.0)), bannerSizes(8, args))
    }
}
