/*
 * Runs the ads jobs end to end against the local backend in AdsWorld. Each test builds a fresh
 * world and manager, drives downloads, views or lifecycle changes, and waits on the main looper
 * with awaitTrue before checking files, listener events, web view URLs or server requests.
 * Downloaded ad packages go into one container folder under the app's files dir. Manager-wide
 * files, such as the MRAID library and the ad states, live in the RichieAds-sample-app folder.
 * Every test closes its world in tearDown, which detaches the managers from the process lifecycle
 * and deletes both the backend data and the manager's folder.
 */
package fi.selbenix.ads

import android.graphics.Point
import android.webkit.WebView
import fi.selbenix.ads.AdsWorld.Companion.awaitTrue
import fi.selbenix.common.StorageOption
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URL

/**
 * The ads jobs through AdManager as Editions creates it (in the foreground), against the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AdManagerJobsTest {
    /**
     * Recreated for each test in setUp; createAdManager registers every manager with it so that
     * close can detach it.
     */
    private lateinit var world: AdsWorld
    /**
     * Assigned at the start of each test, so loadAds must not run before that.
     */
    private lateinit var manager: AdManager
    /**
     * The folder passed to every loadAd, getAd and deleteContainer call; it is a getter, so it
     * always follows the current world.
     */
    private val container get() = File(world.app.filesDir, "issue-1/ads")

    @Before
    fun setUp() {
        world = AdsWorld()
    }

    @After
    fun tearDown() {
        world.close()
    }

    /**
     * Registers a fresh LoadEvents listener, then requests each id from the server's ads/packages
     * path. It returns once every id has ended in loaded or failed, so a failed ad does not time
     * out here; callers assert on the returned events.
     */
    private fun loadAds(vararg ids: String): LoadEvents {
        val events = LoadEvents()
        manager.addPersistentListener(events)
        ids.forEach { manager.loadAd(it, URL(world.base + "ads/packages/$it.zip"), 1000, container) }
        awaitTrue { ids.all { "loaded:$it" in events.events || "failed:$it" in events.events } }
        return events
    }

    @Test
    fun preplacedAdsAreDownloadedAndShownInAdViews() {
        manager = world.createAdManager()
        // Created in the foreground, the manager fetches the MRAID library at once.
        val mraid = File(world.app.filesDir, "RichieAds-sample-app/202402007.mraid.js")
        // Waits only for the file to appear; its content is checked later against the copy inside
        // the ad folder.
        awaitTrue { mraid.exists() }

        val events = loadAds("sample-ad", "native-ad")
        // download:sample-ad shows that the package came over the network rather than from a local
        // copy; native-ad only has to load.
        assertTrue(events.events.containsAll(listOf("download:sample-ad", "loaded:sample-ad", "loaded:native-ad")))
        assertTrue(File(container, "sample-ad/index.html").exists())
        assertTrue(manager.hasLoadedAd("sample-ad", container))
        val states = File(world.app.filesDir, "RichieAds-sample-app/adstates.json")
        // The states file is written after the load, so the test waits for it instead of reading
        // it at once.
        awaitTrue { states.exists() && states.readText().contains("sample-ad") }

        val activity = world.activity()
        val ad = manager.getAd("sample-ad", container)
        var loadedAd: Ad? = null
        val mraidView = AdView(activity)
        mraidView.configure(ad) { loadedAd = it }
        val webView = world.contentOf(mraidView) as WebView
        // The view is configured asynchronously; its web view counts as ready once the ad's local
        // index has been loaded.
        awaitTrue { world.loadedUrl(webView) == ad.localIndexURL }
        // The shared MRAID library is copied into the ad folder next to index.html, which
        // references mraid.js.
        assertEquals(mraid.readText(), File(container, "sample-ad/mraid.js").readText())

        // The page load is completed by hand here. That one call both reports the ad through the
        // configure callback and injects the adWasLoaded script.
        webView.webViewClient.onPageFinished(webView, ad.localIndexURL)
        assertSame(ad, loadedAd)
        // loadedUrl gives only the latest URL, so each lifecycle call below is checked right after
        // it is made.
        assertTrue(world.loadedUrl(webView)!!.startsWith("javascript:richie.sdk.adWasLoaded({supports:["))
        mraidView.didAppear()
        assertEquals("javascript:richie.sdk.adBecameVisible()", world.loadedUrl(webView))
        mraidView.didDisappear()
        assertEquals("javascript:richie.sdk.adWasDismissed()", world.loadedUrl(webView))

        val nativeView = AdView(activity)
        nativeView.configure(manager.getAd("native-ad", container)) { loadedAd = it }
        val content = world.contentOf(nativeView)
        assertTrue(content is NativeView)
        // The native-ad index lists a color layer first, so the first child is the color layer.
        assertTrue((content as NativeView).getChildAt(0) is NativeColorLayer)
        assertEquals("native-ad", loadedAd!!.identifier)
        mraidView.dispose()
        nativeView.dispose()
    }

    @Test
    fun slotAdsAreChosenByTheSelectorScriptAndShowsAreReported() {
        // Must run before the manager is created, so that the rewritten selector script is the one
        // the manager downloads.
        world.useSlotSelector()
        manager = world.createAdManager()
        var allDownloaded = false
        manager.addSlotListener { allDownloaded = true }
        manager.setUsesSlotAds()
        // Waits until the slot listener has fired and the manager also reports that it is
        // downloading slot ads.
        awaitTrue { allDownloaded && manager.isDownloadingSlotAds() }

        val flight = manager.nextFlightForSlot("front")
        assertEquals("slot-a", flight.ad.identifier)
        val adView = AdView(world.activity())
        adView.configure(flight, null)
        world.contentOf(adView)
        adView.didAppear()
        // The rewritten selector script records each show in the global parameter lastShown.
        assertEquals("slot-a", manager.getGlobalPersistedParameter("lastShown"))

        // The script rotates: slot-a has been shown once, slot-b not yet.
        assertEquals("slot-b", manager.nextFlightForSlot("front").ad.identifier)
        // No ad in the script lists the slot back, so its flight has no ad.
        assertNull(manager.nextFlightForSlot("back").ad)
        adView.didDisappear()
        adView.dispose()
    }

    @Test
    fun analyticsEventsAreUploadedWithTheUserTokenAndKeptWhenTheUploadFails() {
        manager = world.createAdManager()
        loadAds("native-ad")
        val token = world.awaitUserToken(manager)

        val adView = AdView(world.activity())
        adView.configure(manager.getAd("native-ad", container), null)
        val nativeView = world.contentOf(adView) as NativeView
        adView.didAppear()
        adView.didDisappear()
        // The point falls inside the native ad, whose link layer turns the tap into the click
        // event checked below.
        NativeView.processTapOf(nativeView, Point(10, 10))

        // The backend fails when the app goes to the background: the events stay stored.
        val settings = File(world.dataDir, "backend.json")
        val goodSettings = settings.readText()
        settings.writeText("broken")
        world.background()
        // Backgrounding starts the upload, and the server answers 500 because its settings file
        // was overwritten.
        awaitTrue { world.requests("POST /analytics-upload/v2/events 500").isNotEmpty() }
        // Gives the failed request time to finish before the test checks that nothing arrived.
        AdsWorld.idleFor(300)
        assertTrue(world.server.receivedAnalyticsEvents().isEmpty())

        settings.writeText(goodSettings)
        world.foreground()
        // Going to the foreground and back again triggers a new upload of the stored events.
        world.background()
        awaitTrue { world.server.receivedAnalyticsEvents().size >= 2 }

        val events = world.server.receivedAnalyticsEvents().map { JSONObject(it.toString()) }
        // Both events survived the failed upload, in the order they happened: the impression on
        // didAppear, then the click on the tap.
        assertEquals(listOf("[\"impression\"]", "[\"click\"]"), events.map { it.getJSONArray("name").toString() })
        events.forEach {
            assertEquals("sample-app", it.getString("richieAppIdentifier"))
            assertEquals(token, it.getString("richieUserToken"))
            assertEquals("native-ad", it.getJSONObject("parameters").getString("adIdentifier"))
        }
        assertEquals("https://example.com/native", events[1].getJSONObject("parameters").getString("url"))
        // Exactly one successful request was made, so both events went up together.
        assertTrue(world.requests("POST /analytics-upload/v2/events 200").size == 1)
        adView.dispose()
    }

    @Test
    fun adsContainersAreDeletedAndAllAdsDataReset() {
        manager = world.createAdManager()
        loadAds("sample-ad")
        // The in-memory records are removed at once, as the next two asserts show. The folder and
        // the states file change later, so they are awaited.
        manager.deleteContainer(container)
        assertNull(manager.getAd("sample-ad", container))
        assertTrue(manager.getAdIdentifiers(container).isEmpty())
        awaitTrue { !container.exists() }
        val states = File(world.app.filesDir, "RichieAds-sample-app/adstates.json")
        awaitTrue { states.exists() && !states.readText().contains(container.path) }

        // Static: works from the app, the storage option and the app identifier alone, and removes
        // both the manager folder and the events database.
        AdManager.reset(world.app, StorageOption.INTERNAL, "sample-app")
        assertFalse(File(world.app.filesDir, "RichieAds-sample-app").exists())
        assertFalse(world.app.getDatabasePath("sample-app.richie-events.db").exists())
    }

    @Test
    fun aManagerInvalidatedBeforeItsEventStoreIsReadyDeletesItsData() {
        manager = world.createAdManager()
        // The event store is still being built; the flush is skipped rather than throwing.
        manager.invalidate()
        // The manager's folder must be gone as soon as invalidate returns, without waiting on the
        // looper.
        assertFalse(File(world.app.filesDir, "RichieAds-sample-app").exists())
    }
}
