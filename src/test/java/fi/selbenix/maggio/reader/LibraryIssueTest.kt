package fi.selbenix.maggio.reader

import android.os.Looper
import backend.BackendServer
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsTestSupport
import fi.selbenix.editions.EditionsTestSupport.await
import fi.selbenix.editions.EditionsTestSupport.download
import fi.selbenix.editions.EditionsTestSupport.openIntent
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.invalidateInstance
import fi.selbenix.maggio.reader.loading.IssueProcessor
import fi.selbenix.maggio.reader.model.Issue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID

/** LibraryIssue as editions' IssueDownloader drives it, against the backend stand-in with the sample data. */
@RunWith(RobolectricTestRunner::class)
class LibraryIssueTest {
    private val app = RuntimeEnvironment.getApplication()
    private val freeDaily = UUID.fromString("3f1c2a6e-8d4b-4f0e-9a51-0c7d2e9b1a01")
    private val magazine = UUID.fromString("c4d8e1f2-3a5b-4c6d-8e9f-0a1b2c3d4e03")
    private lateinit var editions: Editions

    @After
    fun tearDown() = EditionsTestSupport.resetSingletons()

    /**
     * Each test may serve its own copy of the data; the default is the shared sample.
     */
    private fun start(data: File = File("stubs/data/sample")) {
        EditionsTestSupport.serve(data)
        editions = EditionsTestSupport.readyEditions()
    }

    /** A new process: the downloader forgets its issues (no program path does), the SDK starts again. */
    private fun restart() {
        (IssueDownloader::class.java.getDeclaredField("mIssues").apply { isAccessible = true }.get(IssueDownloader.INSTANCE) as MutableMap<*, *>).clear()
        // Only after the downloader's issues are cleared, so the new SDK instance has to load them
        // from disk.
        invalidateInstance()
        start()
    }

    /** The package files of [id] that the stand-in served, with their statuses. */
    private fun packageRequests(id: UUID) =
        BackendServer.instance().requestLog().filter { "/packages/$id/" in it }.map { it.substringAfterLast('/') }

    @Test
    fun theOpenedIssueHasASlotAdAfterEachSpreadThatAllowsAdsAfterIt() {
        start()
        assertTrue(download(editions, freeDaily))
        // The sample selector serves slot-ad for the daily's slot, once the ad has downloaded.
        await { Maggio.getInstance().adManager.nextFlightForSlot("almenews-daily").ad }
        val id = openIntent(editions, freeDaily).getStringExtra("MaggioReaderIssuePresentationIdentifier")
        val issue = Maggio.getInstance().getPresentationInfo(id)!!.issue

        // One spread a page: an ad after the front page, none after the ad page (no_ads_after) nor the last.
        assertEquals(listOf("Front page", "slot-ad", "sample-ad", "Sports"),
            (0 until issue.pageCount()).map { issue.getPage(it).let { page -> page.slotAdFlight?.ad?.identifier ?: page.adID ?: page.title } })
    }

    @Test
    fun anInterruptedArchiveDownloadContinuesWhereItStopped() {
        start()
        // Requests made before this point are left out, so only this test's archive requests are
        // counted.
        val earlier = packageRequests(magazine).size
        // Canceled as soon as it starts, as Dart may, when all or part of the archive has arrived.
        assertFalse(download(editions, magazine) { it.cancel() })
        assertTrue(download(editions, magazine))
        // Then only ranges are asked for: the rest (206), or nothing when all had arrived (416).
        val archive = packageRequests(magazine).drop(earlier).filter { it.startsWith("Archive.tar") }
        // The first request fetches the whole archive.
        assertEquals("Archive.tar 200", archive[0])
        // Every later archive request is ranged: none returns 200.
        assertTrue(archive.toString(), archive.size > 1 && archive.drop(1).none { it.endsWith(" 200") })
    }

    @Test
    fun aPackageThatDoesNotDecryptFailsAndIsNotKept() {
        val data = EditionsTestSupport.sampleCopy()
        start(data)
        // The backend now wraps the editions' keys with a key that the app config did not give.
        val settings = File(data, "backend.json")
        // The served settings now hold a different wrapping key. The data is a copy, so the shared
        // sample is untouched.
        settings.writeText(settings.readText().replace("5f3a9c21e8b74d06a1c2e3f405162738", "00112233445566778899aabbccddeeff"))

        assertFalse(download(editions, freeDaily))
        // Not a download error, so nothing is kept to continue from.
        assertFalse(File(app.filesDir, "issues/$freeDaily/library_issue.json").exists())
        // Removes the per-test copy made by sampleCopy().
        data.deleteRecursively()
    }

    @Test
    fun anEditionDownloadedInAnEarlierRunOpensOrFinishesProcessingWithoutDownloadingAgain() {
        start()
        assertTrue(download(editions, magazine))
        val requests = packageRequests(magazine)
        restart()
        // Opening after the restart reads the downloaded edition back from disk.
        openIntent(editions, magazine)

        // As if the app had stopped while processing: downloaded and extracted, not processed.
        val dir = File(app.filesDir, "issues/$magazine")
        // Without this marker and the thumbnails, the edition counts as extracted but not
        // processed.
        File(dir, "readyToBePreparedForPresentation").delete()
        File(dir, "issue/thumbnails").deleteRecursively()
        restart()
        assertTrue(download(editions, magazine))
        // Processing ran again and rebuilt the thumbnails.
        assertTrue(File(dir, "issue/thumbnails").list()!!.isNotEmpty())
        // The served-request log is unchanged, so nothing was downloaded again.
        assertEquals(requests, packageRequests(magazine))
    }

    @Test
    fun aPageImageMissingFromTheArchiveFailsProcessingThatEndsWithTheExtraction() {
        start()
        assertTrue(download(editions, magazine))
        // Processed again as if the archive had no image for page 3.
        val dir = File(app.filesDir, "issues/$magazine")
        // Page 3's image is deleted after extraction.
        File(dir, "issue/pages/3/page.jpg").delete()
        File(dir, "issue/thumbnails").deleteRecursively()
        val events = mutableListOf<String>()
        // The processor is built by hand over the edition's own files, so its listener events can
        // be recorded.
        val processor = IssueProcessor(Maggio.getInstance().adManager, File(dir, "partial_issue.json"), File(dir, "issue"),
            File(dir, "ads"), Maggio.getInstance().ruleEngine, null)
        processor.setListener(object : IssueProcessor.Listener {
            override fun onIssueProcessorFailure(issueProcessor: IssueProcessor, e: Exception) { events += "failure" }
            override fun onIssueReadyToBeOpened(issueProcessor: IssueProcessor, processedIssue: Issue) { events += "ready" }
            override fun onIssueProcessorSuccess(issueProcessor: IssueProcessor, issue: Issue, cachedCssXmlData: ByteArray?, cacheCssHit: Boolean) { events += "success" }
            override fun onIssueProcessorProcessingProgress(issueProcessor: IssueProcessor, progress: Float) { events += "progress $progress" }
            override fun onIssueProcessorAdDownloadProgress(issueProcessor: IssueProcessor, bytesDownloaded: Long, bytesExpected: Long) {}
            override fun onIssueProcessorAdDownloadFinish(issueProcessor: IssueProcessor) { events += "ads" }
        })
        Maggio.getInstance().ruleEngine.downloadBegan(magazine.toString())
        processor.beginProcessing()
        // The thumbnails of the pages that are there are done before the archive's last file is out.
        await { ("ads" in events && "progress 1.0" in events).takeIf { it } }
        // The end of the archive is signalled only after the thumbnails are done, so the failure
        // comes from this step.
        processor.allFilesAdded()
        // Runs the main looper so that callbacks queued there arrive before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        // Failure is the last event; no success follows it.
        assertEquals("failure", events.last())
        assertFalse("ready" in events)
    }
}
