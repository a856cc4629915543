/*
 * Robolectric tests that drive AdManager, AdView and MraidWebViewWrapper against the HTTP server
 * and app that AdsWorld holds, with a fresh AdsWorld made before each test and closed after it.
 * Results are checked through world.requests against the server's request log and through
 * world.loadedUrl, the last URL a web view was told to load. Downloads, uploads and script replies
 * finish on other threads, so the tests poll with awaitTrue and await instead of asserting at
 * once. The load helper returns only the events seen while one load ran.
 */
package fi.selbenix.ads

import android.webkit.WebView
import fi.selbenix.ads.AdsWorld.Companion.await
import fi.selbenix.ads.AdsWorld.Companion.awaitTrue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/** The rules the ads jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class AdsRulesTest {
    private lateinit var world: AdsWorld

    @Before
    fun setUp() {
        world = AdsWorld()
    }

    @After
    fun tearDown() {
        world.close()
    }

    /**
     * Registers a fresh LoadEvents before loadAd and removes it after the wait, so the returned
     * list holds only what this call produced, e.g. copy:sample-ad then loaded:sample-ad.
     */
    private fun load(manager: AdManager, id: String, container: File): LoadEvents {
        val events = LoadEvents()
        manager.addPersistentListener(events)
        manager.loadAd(id, URL(world.base + "ads/packages/$id.zip"), 1000, container)
        // Waits for either outcome for this id, so a failing load returns rather than hanging.
        awaitTrue { "loaded:$id" in events.events || "failed:$id" in events.events }
        manager.removePersistentListener(events)
        return events
    }

    @Test
    fun anAdKnownInAnotherContainerIsCopiedAndAPackageWithoutIndexFails() {
        val manager = world.createAdManager()
        val first = File(world.app.filesDir, "issue-1/ads")
        val second = File(world.app.filesDir, "issue-2/ads")
        // This first load downloads the package into the first container, so the id is already
        // known when the second container asks for it.
        load(manager, "sample-ad", first)

        // The second container is filled by copying; together with the single GET below, the zip
        // was fetched only once across both loads.
        assertEquals(listOf("copy:sample-ad", "loaded:sample-ad"), load(manager, "sample-ad", second).events)
        assertTrue(File(second, "sample-ad/index.html").exists())
        assertEquals(1, world.requests("GET /ads/packages/sample-ad.zip").size)

        // The broken package is downloaded and then fails, and its directory is removed afterwards
        // on another thread, hence the polling check that follows.
        assertEquals(listOf("download:broken", "failed:broken"), load(manager, "broken", first).events)
        assertFalse(manager.hasLoadedAd("broken", first))
        awaitTrue { !File(first, "broken").exists() }
    }

    @Test
    fun loadedAdsTheCachedSelectorAndItsStateSurviveARestart() {
        world.useSlotSelector()
        val first = world.createAdManager()
        var complete = false
        first.addSlotListener { complete = true }
        first.setUsesSlotAds()
        // Waits for both the slot listener's call and the downloading state before any flight is
        // asked for.
        awaitTrue { complete && first.isDownloadingSlotAds() }
        val adView = AdView(world.activity())
        adView.configure(first.nextFlightForSlot("front"), null)
        world.contentOf(adView)
        adView.didAppear()
        val stateFile = File(world.app.filesDir, "RichieAds-sample-app/adselectorstatev2.json")
        // The test goes on only once the state file names slot-a, so the second manager below
        // starts from the shown state on disk.
        awaitTrue { stateFile.exists() && stateFile.readText().contains("slot-a") }

        // A second manager over the same files dir acts as the restart.
        val second = world.createAdManager()
        val adsDir = File(world.app.filesDir, "RichieAds-sample-app/ads")
        assertTrue(second.hasLoadedAd("slot-a", adsDir))
        second.setUsesSlotAds()
        // The cached script serves before the server answers 304 to the stored ETag.
        val flight = await { second.nextFlightForSlot("front").takeIf { it.ad != null } }
        // After the restart the selector serves slot-b, not the slot-a shown before it.
        assertEquals("slot-b", flight.ad.identifier)
        awaitTrue { world.requests("GET /slots/v2/android/sample-app/adselector.js 304").isNotEmpty() }

        // A flight the reader drops without showing it is reported as not shown.
        SlotAdFlight::class.java.getDeclaredMethod("invalidate").apply { isAccessible = true }.invoke(flight)
        assertEquals("slot-b", second.getGlobalPersistedParameter("notShown"))
        adView.dispose()
    }

    @Test
    fun eachAdViewGetsTheRepliesToItsScriptOnTheMainThread() {
        val manager = world.createAdManager()
        val container = File(world.app.filesDir, "issue-1/ads")
        load(manager, "sample-ad", container)
        val ad = manager.getAd("sample-ad", container)
        // Two views share one ad; each is waited on until its web view has loaded the ad's local
        // index before any message is sent.
        val webViews = List(2) {
            val adView = AdView(world.activity()).apply { configure(ad, null) }
            (world.contentOf(adView) as WebView).also { webView -> awaitTrue { world.loadedUrl(webView) == ad.localIndexURL } }
        }

        // The JavaScript bridge calls in on a thread of its own; nothing reaches a web view from there.
        webViews.forEachIndexed { i, webView ->
            thread { world.sendFromScript(webView, "richie.getglobalparam", "{\"key\":\"k\"}", "reply$i") }.join()
        }
        // Right after the bridge threads have joined, every web view still shows the index, so no
        // reply was loaded from the bridge thread.
        webViews.forEach { assertEquals(ad.localIndexURL, world.loadedUrl(it)) }
        // Each view gets only its own callback, reply0 or reply1, with null because the key was
        // never set.
        webViews.forEachIndexed { i, webView ->
            assertEquals("javascript:reply$i(null)", await { world.loadedUrl(webView)?.takeIf { it != ad.localIndexURL } })
        }
    }

    @Test
    fun anUploadRejectedForItsTokenWipesTheEventsAndFetchesANewToken() {
        val manager = world.createAdManager()
        world.awaitUserToken(manager)
        manager.addUsageAnalyticsEvent(JSONArray().put("test"), JSONObject().put("n", 1))
        val settings = File(world.dataDir, "backend.json")
        // Changing the secret in the backend settings makes the server reject the token the
        // manager already holds.
        settings.writeText(settings.readText().replace("sample-backend-secret", "rotated-secret"))

        world.background()
        // The store is wiped before the new token is fetched, so a token request after the 401
        // means it is empty (the first token may have been asked for twice, so counting them
        // does not tell).
        awaitTrue {
            val log = world.server.requestLog()
            val rejected = log.indexOfFirst { it.contains("POST /analytics-upload/v2/events 401") }
            rejected >= 0 && log.indexOfLast { it.contains("POST /analytics-upload/v1/new-token 200") } > rejected
        }
        // Only one upload was rejected.
        assertEquals(1, world.requests("POST /analytics-upload/v2/events 401").size)

        // A second background cycle would upload again if any events were left; after a second of
        // idling, the server has received none and still logs only the one upload request.
        world.foreground()
        world.background()
        AdsWorld.idleFor(1000)
        assertTrue(world.server.receivedAnalyticsEvents().isEmpty())
        assertEquals(1, world.requests("/analytics-upload/v2/events").size)
    }

    @Test
    fun aViewShownBeforeItsPageLoadedIsToldItLoadedThenThatItIsVisible() {
        // The store writes on its own single-thread executor.
        val store = KeyValueStore(File(world.app.filesDir, "params.json"), Executors.newSingleThreadExecutor(), NormalClock())
        val overlay = MraidWebViewWrapper(world.activity(), store, world.createAdManager().nativeRequestQueue)
        val webView: WebView = overlay.webView

        // The view appears first and only then is the page reported finished, by calling the
        // client directly.
        overlay.didAppear()
        webView.webViewClient.onPageFinished(webView, "file:///overlay/index.html")
        // The last call is adBecameVisible, so visibility was sent after the page load.
        assertEquals("javascript:richie.sdk.adBecameVisible()", world.loadedUrl(webView))
    }

    @Test
    fun overlayNativeRequestsWithoutMethodAreGetsAndNetworkErrorsAreReported() {
        val manager = world.createAdManager()
        val store = KeyValueStore(File(world.app.filesDir, "params.json"), Executors.newSingleThreadExecutor(), NormalClock())
        val overlay = MraidWebViewWrapper(world.activity(), store, manager.nativeRequestQueue)
        val webView: WebView = overlay.webView

        // Options carry no method, and the server logs the call as a GET.
        world.sendFromScript(webView, "richie.nativerequest",
            JSONObject().put("url", world.base + "_backend/analytics").put("options", JSONObject()).toString(), "ok")
        val reply = await { world.loadedUrl(webView)?.takeIf { it.startsWith("javascript:ok(") } }
        // The reply is the callback's single JSON argument; its response status is read from it.
        assertEquals(200, JSONObject(reply.removePrefix("javascript:ok(").removeSuffix(")")).getJSONObject("response").getInt("status"))
        assertEquals(listOf("GET /_backend/analytics 200"), world.requests("/_backend/analytics"))

        // Binding port 0 and closing the socket leaves a free local port with nothing listening,
        // so the request fails to connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        world.sendFromScript(webView, "richie.nativerequest",
            JSONObject().put("url", "http://127.0.0.1:$closedPort/x").put("options", JSONObject()).toString(), "failed")
        val error = await { world.loadedUrl(webView)?.takeIf { it.startsWith("javascript:failed(") } }
        assertEquals("network error", JSONObject(error.removePrefix("javascript:failed(").removeSuffix(")")).getString("error"))
    }
}
