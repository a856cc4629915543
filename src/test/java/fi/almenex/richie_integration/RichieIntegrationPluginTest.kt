/*
 * Robolectric tests of the Flutter plugin, attached to an engine binding and a built Activity.
 * Session API methods are called through a DartMessenger the way Dart calls them. Dart-side
 * handlers for the two event API methods collect the decoded payloads in events, keyed by method.
 * initialize serves a data folder through EditionsTestSupport and then calls initialize. Each test
 * uses its own instance, and detach resets the SDK singletons so tokens, downloads and state do
 * not carry over. The tests cover refusals before initialize, token storage, handler removal,
 * listing, downloads, cancelling, catalog updates, deletion, opening an edition, cover caching and
 * a refused package.
 */
package fi.almenex.richie_integration

import android.app.Activity
import android.content.Context
import backend.BackendServer
import fi.selbenix.editions.EditionsTestSupport
import fi.selbenix.editions.EditionsTestSupport.await
import fi.selbenix.maggio.reader.IssueReadingActivity
import fi.selbenix.maggio.reader.fragments.PagesFragment
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.platform.PlatformViewRegistryImpl
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The plugin as the engine attaches it, with Dart's calls sent on the Pigeon channels and its
 * events received as Dart does, over the SDK and the backend stand-in with the sample data.
 */
@RunWith(RobolectricTestRunner::class)
class RichieIntegrationPluginTest {
    private val context = RuntimeEnvironment.getApplication()
    private val messenger = DartMessenger()
    private val binding = FlutterPluginBinding(context, messenger, PlatformViewRegistryImpl())
    private val plugin = RichieIntegrationPlugin()
    private val codec = RichieIntegrationSessionApi.codec
    /**
     * Edition ids from the sample data. The paid daily needs a reader token to download (886).
     */
    private val freeDaily = "3f1c2a6e-8d4b-4f0e-9a51-0c7d2e9b1a01"
    private val paidDaily = "7b2e9d14-5c3a-4e8f-b6d2-1f0a3c5e7d02"
    private val magazine = "c4d8e1f2-3a5b-4c6d-8e9f-0a1b2c3d4e03"
    /** What the plugin sent to Dart, by method of RichieIntegrationEventApi. */
    private val events = mutableMapOf<String, MutableList<Any?>>()

    @Before
    fun attach() {
        // Each handler appends the message's first argument under the method's name and then
        // replies.
        for (method in listOf("onProgressEvent", "onAnalyticsEvent")) {
            messenger.setDartMessageHandler("dev.flutter.pigeon.richie_integration.RichieIntegrationEventApi.$method") { message, reply ->
                events.getOrPut(method) { mutableListOf() } += (RichieIntegrationEventApi.codec.decodeMessage(message) as List<*>)[0]
                reply.reply(RichieIntegrationEventApi.codec.encodeMessage(listOf<Any?>()))
            }
        }
        plugin.onAttachedToEngine(binding)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        plugin.onAttachedToActivity(ActivityPluginBinding { activity })
    }

    @After
    fun detach() {
        // Detaches in the reverse order of attaching. The singletons are reset last so the next
        // test starts from scratch.
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(binding)
        EditionsTestSupport.resetSingletons()
    }

    /** Sends a message as Dart does; [reply] gets the decoded answer, null when no handler answers. */
    private fun send(method: String, args: List<Any?>?, reply: (Any?) -> Unit) =
        messenger.sendFromDart("dev.flutter.pigeon.richie_integration.RichieIntegrationSessionApi.$method",
            codec.encodeMessage(args)) { reply(it?.let { codec.decodeMessage(it) }) }

    /** Sends a message as Dart does and waits for the decoded reply: null when no handler answers; a late reply fails. */
    private fun call(method: String, args: List<Any?>?): Any? {
        // The reply is wrapped in a list so that a null reply (no handler) is still a non-null
        // value for await to return, unlike "no reply yet".
        var answer: List<Any?>? = null
        send(method, args) { answer = listOf(it) }
        return await { answer }[0]
    }

    /** Dart's initialize over the backend stand-in serving [data]. */
    private fun initialize(data: File = File("stubs/data/sample")) {
        EditionsTestSupport.serve(data)
        // A one-element list holding null is a successful reply from a method that returns
        // nothing.
        assertEquals(listOf(null), call("initialize", listOf("sample-app", 3.0)))
    }

    /**
     * Listing replies are a one-element list wrapping the list of EditionItem. This maps them to
     * edition ids.
     */
    private fun ids(reply: Any?) = ((reply as List<*>)[0] as List<*>).map { (it as EditionItem).editionId }

    @Test
    fun callsBeforeInitializeAreRefusedAsNotInitialized() {
        // An error reply is a three-element list: code, message and details. Here the message and
        // details are null.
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
        // A token set before initialize is saved in the richie_integration preferences and is
        // readable from the session manager.
        assertEquals(listOf(null), call("setRichieToken", listOf("token-1")))
        val prefs = context.getSharedPreferences("richie_integration", Context.MODE_PRIVATE)
        assertEquals("token-1", prefs.getString("richie_token", null))
        assertEquals("token-1", RichieSessionManager.getInstance().readRichieToken())

        // An empty token removes the key rather than storing an empty string.
        call("setRichieToken", listOf(""))
        assertNull(prefs.getString("richie_token", null))
    }

    @Test
    fun detachingRemovesTheHandlers() {
        plugin.onDetachedFromEngine(binding)
        // No handler: the engine answers with nothing, which Pigeon reports as a channel error.
        assertNull(call("getProducts", null))
        // Attaches again so that detach in @After has something to detach.
        plugin.onAttachedToEngine(binding)
    }

    @Test
    fun productsAreTaggedByOrganizationAndProduct() {
        initialize()
        // containsAll, so other products in the sample data do not break the check.
        val products = (call("getProducts", null) as List<*>)[0] as List<*>
        assertTrue(products.toString(), products.containsAll(listOf(
            EditionProductItem("Almenews Daily", "almenews/daily"), EditionProductItem("Selbenix Magazine", "selbenixmag"))))
    }

    @Test
    fun editionsAreListedByTagsAndDatesByIdsAndAll() {
        initialize()
        // 2026-11-29 .. 2026-12-01 12:00 UTC: the free daily, not the paid one of the next day nor the magazine.
        assertEquals(listOf(freeDaily), ids(call("getEditions", listOf(listOf("almenews/daily"), 1795910400000L, 1796126400000L, 10L))))
        // getEditionsForIds returns each edition's full item, including its tags and description.
        assertEquals(listOf(listOf(EditionItem(freeDaily, "Almenews Daily 1.12.2026", "Almenews Daily", 1796094000000L,
            1000L, 1414L, "almenews", "almenews/daily", true, "Tuesday edition"))), call("getEditionsForIds", listOf(listOf(freeDaily))))
        // containsAll, because the sample data may hold more editions.
        assertTrue(ids(call("getAllEditions", null)).containsAll(listOf(freeDaily, paidDaily, magazine)))
    }

    @Test
    fun aPaidEditionDownloadsWithTheTokenAndSendsItsProgressToDart() {
        initialize()
        // Without a token the backend refuses it.
        assertEquals("failedToDownload", (call("downloadEdition", listOf(paidDaily)) as List<*>)[0])
        // The first download refusal does not stop the same edition from downloading once a token
        // is set.
        assertEquals(listOf(null), call("setRichieToken", listOf("sample-reader-token")))

        assertEquals(listOf(null), call("downloadEdition", listOf(paidDaily)))

        // The last progress event for the edition carries 100.
        assertEquals(ProgressEventMessage(paidDaily, 100L), events["onProgressEvent"]!!.last())
        assertEquals(listOf(true), call("isEditionDownloaded", listOf(paidDaily)))
        // Only the paid daily was downloaded in this test, so it is the whole downloaded list.
        assertEquals(listOf(paidDaily), ids(call("getDownloadedEditions", null)))
    }

    @Test
    fun aCanceledDownloadAnswersAsFailedAndFreesItsPlace() {
        initialize()
        // The replaced progress handler below calls cancelDownload from inside the first progress
        // event and waits for its reply. canceled keeps it to one cancel. That handler does not
        // record into events.
        var canceled: Any? = null
        // Dart cancels on the first progress event.
        messenger.setDartMessageHandler("dev.flutter.pigeon.richie_integration.RichieIntegrationEventApi.onProgressEvent") { _, _ ->
            if (canceled == null) canceled = call("cancelDownload", listOf(magazine))
        }
        var download: Any? = null
        // send instead of call, because the download's reply only arrives after the cancel.
        send("downloadEdition", listOf(magazine)) { download = it }

        assertEquals(listOf("failedToDownload", "The download was cancelled.", null), await { download })
        assertEquals(listOf(true), canceled)
        assertEquals(listOf(false), call("isEditionDownloaded", listOf(magazine)))
        // After a cancel, the same edition can be downloaded again.
        assertEquals(listOf(null), call("downloadEdition", listOf(magazine)))
    }

    @Test
    fun updateDataAppliesTheBackendsChangesAsACatalogDiff() {
        // A writable copy of the sample data, so editing an edition's JSON leaves the shared
        // sample untouched. It is deleted at 925.
        val data = EditionsTestSupport.sampleCopy()
        initialize(data)
        val json = File(data, "editions/selbenixmag-2026-11-28.json")
        json.writeText(json.readText().replace("48/2026", "48/2026 (fixed)"))

        assertEquals(listOf(null), call("updateData", null))

        val edition = ((call("getEditionsForIds", listOf(listOf(magazine))) as List<*>)[0] as List<*>)[0] as EditionItem
        assertEquals("Selbenix Magazine 48/2026 (fixed)", edition.title)
        // The request log shows that updateData fetched a diff of the magazine's issue database
        // and got 200.
        assertTrue(BackendServer.instance().requestLog().any { "selbenixmag/issues.sqlite3/diff/" in it && it.endsWith(" 200") })
        data.deleteRecursively()
    }

    @Test
    fun editionsAreDeletedOneBeforeADateAndAll() {
        initialize()
        call("setRichieToken", listOf("sample-reader-token"))
        call("downloadEdition", listOf(freeDaily))
        // A time between the first download and the later ones. The sleep makes the later
        // downloads' times strictly greater.
        val between = System.currentTimeMillis()
        Thread.sleep(10)
        call("downloadEdition", listOf(paidDaily))
        call("downloadEdition", listOf(magazine))

        assertEquals(listOf(null), call("deleteEditionsBefore", listOf(between)))
        // Deletion before the date completes after its reply, so await polls until only the two
        // later editions remain. takeIf turns false into null, which await keeps waiting on.
        await { (ids(call("getDownloadedEditions", null)).toSet() == setOf(paidDaily, magazine)).takeIf { it } }
        assertEquals(listOf(null), call("deleteEdition", listOf(paidDaily)))
        assertEquals(listOf(magazine), ids(call("getDownloadedEditions", null)))
        // deleteAllEditions replies true.
        assertEquals(listOf(true), call("deleteAllEditions", null))
        assertEquals(listOf(false), call("isEditionDownloaded", listOf(magazine)))
    }

    @Test
    fun anEditionOpensAtThePageAndTheReadersAnalyticsReachDart() {
        initialize()
        assertEquals(listOf("invalidUUID", null, null), call("openEdition", listOf("00000000-0000-0000-0000-000000000000", 1L)))
        call("downloadEdition", listOf(freeDaily))

        // Page 2 from Dart opens content index 1 (955), because Dart's page numbers start at 1.
        assertEquals(listOf(null), call("openEdition", listOf(freeDaily, 2L)))

        // The reader is built from the intent that openEdition started on the application context.
        val reader = Robolectric.buildActivity(IssueReadingActivity::class.java, shadowOf(context).nextStartedActivity).setup()
        assertEquals(1, (reader.get().supportFragmentManager.findFragmentByTag("fragment_pages") as PagesFragment).currentPage.contentIndexInIssue)
        reader.pause().stop().destroy()
        // The first analytics event to reach Dart is the begin-reading one, carrying the edition
        // id as IssueGuid.
        val event = events["onAnalyticsEvent"]!![0] as AnalyticsEventMessage
        assertEquals(AnalyticsEventMessageType.ANALYTICS_DID_BEGIN_READING, event.type)
        assertEquals(freeDaily, event.description["IssueGuid"])
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding (the legacy shadow invents a size for missing files)
    fun coverImagesComeFromTheBackendAndThenFromTheCacheOffline() {
        initialize()
        fun cover(id: String) = (call("getCoverImage", listOf(CoverImageMessage(id, 200L, 300L))) as List<*>)[0]
        val jpeg = cover(freeDaily) as ByteArray
        // The reply starts with the JPEG start-of-image marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))

        // Offline, the free daily's cover comes from the cache byte for byte. The magazine's cover
        // was never fetched, so it answers failedToFetchImage.
        EditionsTestSupport.setOnline(false)
        assertArrayEquals(jpeg, cover(freeDaily) as ByteArray)
        assertEquals("failedToFetchImage", cover(magazine))
    }

    @Test
    fun aRefusedPackageAnswersDartOnceWithFailedToDownload() {
        // A separate data folder, whose only edition is the one the reader refuses.
        initialize(File("src/test/resources/backend-refused"))
        // The edition's metadata version (1) is below the reader's minimum: the reader refuses it.
        val edition = "5d0c3b7a-1e2f-4a6b-9c8d-7e6f5a4b3c21"
        val replies = mutableListOf<Any?>()
        // Every reply is collected, so a second reply to the same call would show.
        send("downloadEdition", listOf(edition)) { replies += it }

        assertEquals("failedToDownload", (await { replies.firstOrNull() } as List<*>)[0])
        assertEquals(listOf(false), call("isEditionDownloaded", listOf(edition)))
        // Checked after isEditionDownloaded has answered, which gives a late second reply time to
        // arrive.
        assertEquals(1, replies.size)
    }
}
