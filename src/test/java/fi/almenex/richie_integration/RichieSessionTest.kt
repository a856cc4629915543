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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

/** An initialized session over the backend stand-in on 127.0.0.1, driven by Dart's messages. */
@RunWith(RobolectricTestRunner::class)
class RichieSessionTest {
    private val messenger = DartMessenger()
    private val binding = FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger, PlatformViewRegistryImpl())
    private val plugin = RichieIntegrationPlugin()
    private val codec = RichieIntegrationSessionApi.codec
    private val freeEdition = "3f1c2a6e-8d4b-4f0e-9a51-0c7d2e9b1a01"
    private val paidEdition = "7b2e9d14-5c3a-4e8f-b6d2-1f0a3c5e7d02"

    @After
    fun detach() {
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(binding)
        EditionsHolder.instance = null
        BackendServer.stop()
    }

    /** Sends a message as Dart does and waits for the decoded reply. */
    private fun call(method: String, args: List<Any?>?): Any? {
        var answer: Any? = null
        var answered = false
        messenger.sendFromDart("dev.flutter.pigeon.richie_integration.RichieIntegrationSessionApi.$method",
            codec.encodeMessage(args)) { answer = codec.decodeMessage(it); answered = true }
        val end = System.currentTimeMillis() + 60_000
        while (!answered && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("no reply to $method", answered)
        return answer
    }

    @Test
    fun initializedSessionFindsEditionsAndRefusesUnknownIdsAndUnentitledDownloads() {
        val base = BackendServer.start(0, File("stubs/data/sample"))
        System.setProperty("TEST_RUNNER_SERVER_URL", base)
        // The app config URL is built once per process and the SDK's holder is process-wide, while
        // other test classes in this JVM ran their own stand-ins: start from this one's config.
        EditionsHolder.instance = null
        RuntimeEnvironment.getApplication().getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE).edit()
            .putString("richieappconfig", URL(base + "config/v1?bundle_identifier=sample-app").readText()).commit()
        // Declared in the manifest; Robolectric grants them only when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        plugin.onAttachedToEngine(binding)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        plugin.onAttachedToActivity(ActivityPluginBinding { activity })

        assertEquals(listOf(null), call("initialize", listOf("sample-app", 3.0)))
        val found = (call("getEditionsForIds", listOf(listOf(freeEdition))) as List<*>)[0] as List<*>
        assertEquals(listOf(freeEdition), found.map { (it as EditionItem).editionId })

        assertEquals(listOf("invalidUUID", null, null), call("openEdition", listOf("00000000-0000-0000-0000-000000000000", 1L)))
        assertEquals(listOf("invalidUUID", null, null), call("downloadEdition", listOf("not-an-id")))

        // A paid edition without a token: the backend refuses it, and Dart gets one answer.
        assertEquals("failedToDownload", (call("downloadEdition", listOf(paidEdition)) as List<*>)[0])
        assertEquals(listOf(false), call("isEditionDownloaded", listOf(paidEdition)))
    }
}
