package fi.almenex.richie_integration

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.platform.PlatformViewRegistryImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The plugin as the engine attaches it, with Dart's calls sent on the Pigeon channels. */
@RunWith(RobolectricTestRunner::class)
class RichieIntegrationPluginTest {
    private val context = RuntimeEnvironment.getApplication()
    private val messenger = DartMessenger()
    private val binding = FlutterPluginBinding(context, messenger, PlatformViewRegistryImpl())
    private val plugin = RichieIntegrationPlugin()
    private val codec = RichieIntegrationSessionApi.codec

    @Before
    fun attach() {
        plugin.onAttachedToEngine(binding)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        plugin.onAttachedToActivity(ActivityPluginBinding { activity })
    }

    @After
    fun detach() {
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(binding)
    }

    /** Sends a message as Dart does and returns the decoded reply; null when none came. */
    private fun call(method: String, args: List<Any?>?): Any? {
        var answer: Any? = null
        messenger.sendFromDart("dev.flutter.pigeon.richie_integration.RichieIntegrationSessionApi.$method",
            codec.encodeMessage(args)) { answer = codec.decodeMessage(it) }
        return answer
    }

    @Test
    fun callsBeforeInitializeAreRefusedAsNotInitialized() {
        assertEquals(listOf("notInitialized", null, null), call("getProducts", null))
        assertEquals(listOf("notInitialized", null, null),
            call("getCoverImage", listOf(CoverImageMessage("b7f7c8a2-5a4d-4a51-9d1e-0d1f2a3b4c5d", 100L, 150L))))
        // Synchronous methods answer with the thrown error too.
        assertEquals(listOf("notInitialized", null, null), call("isEditionDownloaded", listOf("not-a-uuid")))
        // The zoom factor is dropped before initialize, without an error.
        assertEquals(listOf(null), call("setMaxZoomFactor", listOf(2.0)))
    }

    @Test
    fun tokenSetBeforeInitializeIsKeptAndAnEmptyOneRemovesIt() {
        assertEquals(listOf(null), call("setRichieToken", listOf("token-1")))
        val prefs = context.getSharedPreferences("richie_integration", Context.MODE_PRIVATE)
        assertEquals("token-1", prefs.getString("richie_token", null))
        assertEquals("token-1", RichieSessionManager.getInstance().readRichieToken())

        call("setRichieToken", listOf(""))
        assertNull(prefs.getString("richie_token", null))
    }

    @Test
    fun detachingRemovesTheHandlers() {
        plugin.onDetachedFromEngine(binding)
        // No handler: the engine answers with nothing, which Pigeon reports as a channel error.
        assertNull(call("getProducts", null))
        plugin.onAttachedToEngine(binding)
    }
}
