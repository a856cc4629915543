package fi.almenex.richie_integration

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Looper
import backend.BackendServer
import fi.selbenix.editions.EditionsHolder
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
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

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

    @Test
    fun downloadOfARefusedPackageAnswersDartOnceWithFailedToDownload() {
        val base = BackendServer.start(0, File("src/test/resources/backend-refused"))
        try {
            System.setProperty("TEST_RUNNER_SERVER_URL", base)
            // The app config URL is built once per JVM, where other classes ran their own stand-ins:
            // this one's config is stored as its download stores it.
            EditionsHolder.instance = null
            context.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE).edit()
                .putString("richieappconfig", URL(base + "config/v1?bundle_identifier=sample-app").readText()).commit()
            shadowOf(context).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
            assertEquals(listOf(listOf(null)), replies("initialize", listOf("sample-app", 3.0)))

            // The edition's metadata version (1) is below the reader's minimum: the reader refuses it.
            val edition = "5d0c3b7a-1e2f-4a6b-9c8d-7e6f5a4b3c21"
            assertEquals(listOf("failedToDownload"), replies("downloadEdition", listOf(edition)).map { (it as List<*>)[0] })
            assertEquals(listOf(listOf(false)), replies("isEditionDownloaded", listOf(edition)))
        } finally {
            EditionsHolder.instance = null
            BackendServer.stop()
        }
    }

    /** Sends a message as Dart does and returns the decoded replies: the first and any within a second after it. */
    private fun replies(method: String, args: List<Any?>?): List<Any?> {
        val answers = mutableListOf<Any?>()
        messenger.sendFromDart("dev.flutter.pigeon.richie_integration.RichieIntegrationSessionApi.$method",
            codec.encodeMessage(args)) { answers.add(codec.decodeMessage(it)) }
        val end = System.currentTimeMillis() + 60_000
        var waits = 50
        while ((answers.isEmpty() && System.currentTimeMillis() < end) || (answers.isNotEmpty() && waits-- > 0)) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return answers
    }
}
