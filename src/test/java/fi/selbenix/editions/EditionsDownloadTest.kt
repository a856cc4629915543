package fi.selbenix.editions

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import backend.BackendServer
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.EditionsTestSupport.allEditions
import fi.selbenix.editions.EditionsTestSupport.app
import fi.selbenix.editions.EditionsTestSupport.await
import fi.selbenix.editions.EditionsTestSupport.initializedEditions
import fi.selbenix.editions.EditionsTestSupport.updateFeed
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.maggio.reader.AnalyticsListener.AnalyticsInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID

/**
 * Downloads, opening and the version refresh of editions against the backend stand-in
 * (stubs/java/backend over a copy of stubs/data/sample).
 */
@RunWith(RobolectricTestRunner::class)
class EditionsDownloadTest {
    private val freeMagazine = UUID.fromString("c4d8e1f2-3a5b-4c6d-8e9f-0a1b2c3d4e03")
    private val paidDaily = UUID.fromString("7b2e9d14-5c3a-4e8f-b6d2-1f0a3c5e7d02")

    private lateinit var dataDir: File
    private lateinit var base: String
    private val tokens = TestTokenProvider()

    @Before
    fun setUp() {
        dataDir = File.createTempFile("sample", "").apply { delete() }
        File("stubs/data/sample").copyRecursively(dataDir)
        base = BackendServer.start(0, dataDir)
        System.setProperty("TEST_RUNNER_SERVER_URL", base)
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
        EditionsTestSupport.setOnline(true)
        EditionsHolder.instance = null
        val settings = org.json.JSONObject(File(dataDir, "backend.json").readText())
        val config = org.json.JSONObject()
            .put("richie_app_id", settings.getString("richie_app_id"))
            .put("key", settings.getString("key"))
            .put("iv", settings.getString("iv"))
            .put("epaper_ad_placement_mode", settings.getString("epaper_ad_placement_mode"))
            .put("editions_issue_list_url_template", base + "editions/catalog/{{org}}/issues.json")
            .put("editions_issue_metadata_url", base + "editions/downloadinfo")
            .put("editions_orgs", settings.getJSONArray("orgs"))
        app.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE)
            .edit().putString("richieappconfig", config.toString()).commit()
    }

    @After
    fun tearDown() {
        EditionsTestSupport.resetSingletons()
        BackendServer.stop()
        dataDir.deleteRecursively()
    }

    private class RecordingListener : DownloadProgressListener {
        val progress = mutableListOf<Float>()
        var started = false
        var downloaded: Boolean? = null
        var failure: Throwable? = null
        var failed: Boolean? = null
        var noEntitlements: Boolean? = null

        override fun editionWillStartDownload(edition: Edition) { started = true }
        override fun editionDownloadProgress(edition: Edition, progress: Float, isBeingPreparedForPresentation: Boolean, downloadedBytes: Long, expectedTotalBytes: Long) {
            this.progress += progress
        }
        override fun editionDidDownload(edition: Edition) { downloaded = true }
        override fun editionDidFailDownload(edition: Edition, exception: Throwable?) { failure = exception; failed = true }
        override fun editionDidFailWithNoEntitlements(edition: Edition) { noEntitlements = true }
    }

    private fun readyEditions(analyticsListener: AnalyticsListener? = null): Editions =
        initializedEditions(tokens, analyticsListener).also { updateFeed(it) }

    private fun edition(editions: Editions, id: UUID): Edition {
        val all = allEditions(editions.editionProvider.editions()).flatten()
        return all.firstOrNull { it.id == id }
            ?: error("$id not in ${all.map { it.id }}; requests: ${BackendServer.instance().requestLog()}")
    }

    private fun download(editions: Editions, edition: Edition): RecordingListener {
        val listener = RecordingListener()
        assertNotNull(editions.editionPresenter.downloadEdition(edition, listener))
        await(120_000) { listener.downloaded ?: listener.failed ?: listener.noEntitlements }
        return listener
    }

    @Test
    fun downloadReportsProgressAndTheEditionOpensAtThePage() {
        val editions = readyEditions()
        val edition = edition(editions, freeMagazine)

        val listener = download(editions, edition)

        assertEquals(true, listener.downloaded)
        assertTrue(listener.started)
        assertEquals(1f, listener.progress.max())
        assertTrue(editions.downloadedEditionsProvider.downloadedEditions().any { it.id == freeMagazine })

        var opened: Pair<Intent?, OpenError?>? = null
        editions.editionPresenter.getOpenEditionIntent(edition, 3) { intent, error -> opened = intent to error }
        val (intent, error) = await { opened }
        assertNull(error)
        assertEquals("selbenixmag", intent!!.getStringExtra("ProductTag"))
        assertTrue(intent.hasExtra("MaggioSpreadSelectionColor"))
        assertEquals("fi.selbenix.maggio.reader.IssueReadingActivity", intent.component?.className)
        assertEquals(2, AndroidVersionUtils.legacyPreferences(app).getInt("lastPageIndex.$freeMagazine", -1))

        var openError: OpenError? = OpenError.EDITION_NOT_FOUND
        var openDone = false
        editions.editionPresenter.openEdition(edition, app) { openError = it; openDone = true }
        await { openDone.takeIf { it } }
        assertNull(openError)
        assertEquals(intent.component, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun aCanceledDownloadLeavesNothingDownloadedAndFreesTheQueue() {
        val editions = readyEditions()
        val edition = edition(editions, freeMagazine)

        val listener = RecordingListener()
        val cancelable = editions.editionPresenter.downloadEdition(edition, listener)!!
        await { listener.started.takeIf { it } }
        cancelable.cancel()

        assertTrue(cancelable.isCanceled)
        assertFalse(IssueDownloader.INSTANCE.isIssueDownloading(freeMagazine))
        // The next download in the (one at a time) queue runs.
        tokens.token = "sample-reader-token"
        assertEquals(true, download(editions, edition(editions, paidDaily)).downloaded)
        assertNull(listener.downloaded)
        assertFalse(editions.downloadedEditionsProvider.downloadedEditions().any { it.id == freeMagazine })
    }

    @Test
    fun aPaidEditionNeedsATokenFromTheTokenProvider() {
        val editions = readyEditions()
        val edition = edition(editions, paidDaily)

        val refused = download(editions, edition)
        assertEquals(true, refused.noEntitlements)
        assertNull(refused.downloaded)
        assertTrue(tokens.reasons.first() is TokenProvider.RequestReason.NoToken)

        tokens.token = "sample-reader-token"
        assertEquals(true, download(editions, edition).downloaded)
    }

    @Test
    fun aDownloadedEditionIsDownloadedAgainWhenItsPackageVersionChanges() {
        val editions = readyEditions()
        assertEquals(true, download(editions, edition(editions, freeMagazine)).downloaded)
        // The updater knows the downloaded edition with its catalog versions.
        await { editions.onDiskEditionsUpdater.onDiskEditions[freeMagazine] }

        val json = File(dataDir, "editions/selbenixmag-2026-11-28.json")
        json.writeText(json.readText().replace("\"version\": 3", "\"version\": 5"))
        updateFeed(editions)

        await(120_000) {
            BackendServer.instance().requestLog().firstOrNull { "/editions/packages/$freeMagazine/" in it && "/5/Archive.tar" in it }
        }
        await(120_000) { editions.downloadedEditionsProvider.downloadedEditions().firstOrNull { it.id == freeMagazine } }
    }

    @Test
    fun aSecondDownloadOfARunningEditionFailsThatCallerOnly() {
        readyEditions()
        val values = ContentValues().apply {
            put("guid", freeMagazine.toString())
            put("is_available_free", true)
        }
        class Callbacks : IssueDownloader.DownloadCallbacks {
            val finished = mutableListOf<Pair<Boolean, Throwable?>>()
            override fun onIssueReady(uuid: UUID, readingActivityIntent: Intent?) {}
            override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, exception: Throwable?) {
                finished += cancelled to exception
            }
            override fun onIssueDownloadFailedWithNoEntitlements(issueId: UUID) {}
        }
        val running = Callbacks()
        val second = Callbacks()

        IssueDownloader.INSTANCE.download(freeMagazine, values, running)
        IssueDownloader.INSTANCE.download(freeMagazine, values, second)

        assertEquals(1, second.finished.size)
        assertFalse(second.finished[0].first)
        assertNotNull(second.finished[0].second)
        assertEquals(listOf(false to null), await(120_000) { running.finished.toList().takeIf { it.isNotEmpty() } })
    }

    @Test
    fun readerAnalyticsEventsReachTheAnalyticsListener() {
        val events = mutableListOf<AnalyticsEvent>()
        readyEditions(object : AnalyticsListener {
            override fun onAnalyticsEvent(event: AnalyticsEvent) {
                events += event
            }
        })
        val info = object : AnalyticsInfo {
            override fun getIssueID() = freeMagazine.toString()
            override fun getIssueTitle() = "Almenews Daily 1.12.2026"
            override fun getProductName() = "Almenews Daily"
            override fun getProductTag() = "almenews/daily"
        }

        AnalyticsEventWriter.INSTANCE.onDidStartReading(info)
        AnalyticsEventWriter.INSTANCE.onLinkClicked(info, "page-1", "https://example.com/almenews/front")

        assertEquals(listOf(AnalyticsEventId.EVENT_DID_BEGIN_READING, AnalyticsEventId.EVENT_DID_OPEN_LINK), events.map { it.name })
        assertEquals(freeMagazine.toString(), events[0].parameters["IssueGuid"])
        assertEquals("almenews/daily", events[0].parameters["ProductTag"])
        assertEquals("https://example.com/almenews/front", events[1].parameters["URL"])
    }
}
