package fi.selbenix.maggio.reader

import android.content.Intent
import android.os.Looper
import fi.selbenix.ads.AdsWorld
import fi.selbenix.common.Orientation
import fi.selbenix.maggio.reader.MaggioIssueFixture.Server
import fi.selbenix.maggio.reader.MaggioIssueFixture.await
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor
import fi.selbenix.maggio.reader.loading.DataProcessor
import fi.selbenix.maggio.reader.loading.DownloadErrorException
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** LibraryIssue driven the way editions' IssueDownloader drives it, against a loopback server. */
@RunWith(RobolectricTestRunner::class)
class LibraryIssueTest {
    private val context = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<Server>()
    private lateinit var directory: File

    private class Delegate(val key: String = MaggioIssueFixture.KEY) : LibraryIssue.LoadDelegate {
        val events = mutableListOf<String>()
        var progress = mutableListOf<Pair<Long, Long>>()
        var failure: Exception? = null
        override fun libraryIssueStartedDownload(libraryIssue: LibraryIssue) { events += "started" }
        override fun libraryIssueResumedDownload(libraryIssue: LibraryIssue) { events += "resumed" }
        override fun libraryIssueDownloadProgressed(libraryIssue: LibraryIssue, downloadedBytes: Long, expectedBytes: Long) {
            progress.add(downloadedBytes to expectedBytes)
        }
        override fun libraryIssueFinishedProcessing(libraryIssue: LibraryIssue) { events += "processed" }
        override fun libraryIssueLoadFailed(libraryIssue: LibraryIssue, exception: Exception?) {
            failure = exception
            events += "failed"
        }
        override fun dataProcessorForLibraryIssue(libraryIssue: LibraryIssue, metadata: Boolean): DataProcessor =
            CryptorDataProcessor.newAESNoPaddingDecryptor(MaggioIssueFixture.IV, key)
        override fun libraryIssueDownloadCompleted(libraryIssue: LibraryIssue) { events += "downloaded" }
        override fun libraryIssueReadyForPresentationPreparation(libraryIssue: LibraryIssue) { events += "ready" }
    }

    @Before
    fun setUp() {
        MaggioIssueFixture.configureMaggio(context)
        directory = File(context.filesDir, "issues/" + java.util.UUID.randomUUID())
        directory.mkdirs()
    }

    @After
    fun tearDown() {
        servers.forEach { it.stop() }
    }

    private fun server(xml: String, archiveHandler: ((com.sun.net.httpserver.HttpExchange) -> Boolean)? = null) =
        Server(MaggioIssueFixture.encrypt(xml.toByteArray()), MaggioIssueFixture.encrypt(MaggioIssueFixture.archive()), archiveHandler)
            .also { servers += it }

    private fun start(libraryIssue: LibraryIssue, server: Server, version: Int = 3) =
        libraryIssue.startDownload(URL(server.baseUrl + "/Archive.tar"), URL(server.baseUrl + "/metadata.xml"),
            version, version, "android_webp_800", true)

    @Test
    fun downloadsAndProcessesAnIssueUntilItCanBeOpened() {
        val server = server(MaggioIssueFixture.metadataXml("issue-1"))
        val libraryIssue = Maggio.getInstance().createLibraryIssue("issue-1", directory)
        val delegate = Delegate()
        libraryIssue.setLoadDelegate(delegate)
        assertTrue(libraryIssue.isDownloadStartable)

        start(libraryIssue, server)
        assertTrue(libraryIssue.isLoading)
        await { "ready" in delegate.events || "failed" in delegate.events }

        assertNull(delegate.failure)
        assertEquals(setOf("started", "downloaded", "processed", "ready"), delegate.events.toSet())
        assertEquals("ready", delegate.events.last())
        val (downloaded, expected) = delegate.progress.last()
        assertEquals(expected, downloaded)
        assertTrue(libraryIssue.loadState.isDoneDownloading)
        assertTrue(libraryIssue.isReadyToBePreparedForPresentation)
        assertTrue(File(directory, "readyToBePreparedForPresentation").exists())
        assertTrue(File(directory, "issue/pages/2.jpg").exists())
        assertTrue(File(directory, "issue/thumbnails").list()!!.isNotEmpty())

        var prepared = false
        libraryIssue.startPreparingForPresentation(object : LibraryIssue.PreparationListener {
            override fun onLibraryIssuePrepared(libraryIssue: LibraryIssue) { prepared = true }
            override fun onLibraryIssuePreparationFailed(libraryIssue: LibraryIssue, e: Exception) = throw e
        })
        await { prepared }
        assertTrue(libraryIssue.isPreparedForPresentation)

        val intent: Intent = libraryIssue.intentForReadingActivity(context, null)
        assertEquals(IssueReadingActivity::class.java.name, intent.component!!.className)
        val info = Maggio.getInstance().getPresentationInfo(intent.getStringExtra("MaggioReaderIssuePresentationIdentifier"))!!
        assertEquals("Issue one", info.issue.title)
        assertEquals(3, info.issue.pageCount())
        assertTrue(info.issue.getPage(0).getPageOrientation(Orientation.PORTRAIT).areThumbnailsProcessed())
        assertFalse(intent.getBooleanExtra("enable_crosswords", true))
    }

    @Test
    fun theOpenedIssueHasASlotAdAfterEachSpreadThatAllowsAdsAfterIt() = AdsWorld().use { world ->
        // The ad manager as Editions makes it; the sample selector serves slot-ad for "almenews-daily".
        val manager = world.createAdManager()
        var downloaded = false
        manager.addSlotListener { downloaded = true }
        manager.setUsesSlotAds()
        await { downloaded }
        MaggioIssueFixture.configureMaggio(context, manager)
        val server = server(MaggioIssueFixture.metadataXml("issue-8")
            .replace(" product=", " richie_ad_slot_name=\"almenews-daily\" product=")
            .replace("<page><guid>p2", "<page no_ads_after=\"true\"><guid>p2"))
        val libraryIssue = Maggio.getInstance().createLibraryIssue("issue-8", directory)
        val delegate = Delegate()
        libraryIssue.setLoadDelegate(delegate)
        start(libraryIssue, server)
        await { "ready" in delegate.events || "failed" in delegate.events }
        var prepared = false
        libraryIssue.startPreparingForPresentation(object : LibraryIssue.PreparationListener {
            override fun onLibraryIssuePrepared(libraryIssue: LibraryIssue) { prepared = true }
            override fun onLibraryIssuePreparationFailed(libraryIssue: LibraryIssue, e: Exception) = throw e
        })
        await { prepared }

        val intent = libraryIssue.intentForReadingActivity(context, null)
        val issue = Maggio.getInstance().getPresentationInfo(intent.getStringExtra("MaggioReaderIssuePresentationIdentifier"))!!.issue
        // One spread a page: an ad after p1, none after p2 (no_ads_after) and none after the last page.
        assertEquals(listOf("p1", "slot-ad", "p2", "p3"),
            (0 until issue.pageCount()).map { issue.getPage(it).slotAdFlight?.ad?.identifier ?: issue.getPage(it).guid })
    }

    @Test
    fun continuesAnInterruptedArchiveDownloadWhereItStopped() {
        val sent = CountDownLatch(1)
        val release = CountDownLatch(1)
        var first = true
        val server = server(MaggioIssueFixture.metadataXml("issue-2")) { exchange ->
            if (!first) return@server false
            first = false
            // Sends the first 2048 bytes of the archive, then stalls until the test cancels.
            val archive = MaggioIssueFixture.encrypt(MaggioIssueFixture.archive())
            exchange.sendResponseHeaders(200, archive.size.toLong())
            exchange.responseBody.write(archive, 0, 2048)
            exchange.responseBody.flush()
            sent.countDown()
            release.await(20, TimeUnit.SECONDS)
            true
        }
        val libraryIssue = Maggio.getInstance().createLibraryIssue("issue-2", directory)
        val delegate = Delegate()
        libraryIssue.setLoadDelegate(delegate)
        start(libraryIssue, server)
        assertTrue(sent.await(20, TimeUnit.SECONDS))
        val partial = File(directory, "download/Archive.tar")
        await { partial.length() >= 2048 }

        libraryIssue.cancel()
        release.countDown()
        assertFalse(libraryIssue.isLoading)
        assertTrue(libraryIssue.isDownloadContinuable)
        assertFalse(libraryIssue.isDownloadStartable)

        libraryIssue.continueDownload()
        await { "ready" in delegate.events || "failed" in delegate.events }

        assertNull(delegate.failure)
        assertTrue("resumed" in delegate.events)
        assertTrue(server.requests.any { it.first == "/Archive.tar" && it.second == "bytes=2048-" })
        assertTrue(libraryIssue.isReadyToBePreparedForPresentation)
    }

    @Test
    fun processingWaitsForMetadataThatArrivesAfterTheArchiveIsExtracted() {
        val release = CountDownLatch(1)
        val server = Server(MaggioIssueFixture.encrypt(MaggioIssueFixture.metadataXml("issue-6").toByteArray()),
            MaggioIssueFixture.encrypt(MaggioIssueFixture.archive()), beforeMetadata = { release.await(20, TimeUnit.SECONDS) })
            .also { servers += it }
        val libraryIssue = Maggio.getInstance().createLibraryIssue("issue-6", directory)
        val delegate = Delegate()
        libraryIssue.setLoadDelegate(delegate)
        start(libraryIssue, server)
        await { File(directory, "issue/pages/1.json").exists() }
        // Lets the extraction finish on the main looper before the metadata arrives.
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

        release.countDown()
        await { "ready" in delegate.events || "failed" in delegate.events }
        assertNull(delegate.failure)
        assertTrue(libraryIssue.isReadyToBePreparedForPresentation)
    }

    @Test
    fun metadataBelowTheMinimumVersionOrUndecryptableFailsTheLoad() {
        val old = server(MaggioIssueFixture.metadataXml("issue-3", version = 1))
        val oldIssue = Maggio.getInstance().createLibraryIssue("issue-3", directory)
        val oldDelegate = Delegate()
        oldIssue.setLoadDelegate(oldDelegate)
        start(oldIssue, old, version = 1)
        await { "failed" in oldDelegate.events }
        assertFalse(oldIssue.isLoading)
        assertFalse(oldIssue.loadState.isDoneDownloading)

        val other = File(directory.parentFile, directory.name + "-b").apply { mkdirs() }
        val wrongKey = Maggio.getInstance().createLibraryIssue("issue-4", other)
        val wrongKeyDelegate = Delegate(key = "ffeeddccbbaa99887766554433221100")
        wrongKey.setLoadDelegate(wrongKeyDelegate)
        start(wrongKey, server(MaggioIssueFixture.metadataXml("issue-4")))
        await { "failed" in wrongKeyDelegate.events }
        assertFalse("ready" in wrongKeyDelegate.events)
        assertFalse(wrongKeyDelegate.failure is DownloadErrorException)
    }

    @Test
    fun continuesProcessingOfAnIssueWhoseDownloadFinished() {
        val server = server(MaggioIssueFixture.metadataXml("issue-7"))
        val first = Maggio.getInstance().createLibraryIssue("issue-7", directory)
        val firstDelegate = Delegate()
        first.setLoadDelegate(firstDelegate)
        start(first, server)
        await { "ready" in firstDelegate.events || "failed" in firstDelegate.events }
        // As if the app had stopped while processing: downloaded and extracted, not processed.
        File(directory, "readyToBePreparedForPresentation").delete()
        File(directory, "issue/thumbnails").deleteRecursively()

        MaggioIssueFixture.configureMaggio(context)
        var loaded: LibraryIssue? = null
        Maggio.getInstance().loadLibraryIssue("issue-7", directory, object : Maggio.LibraryIssueAdditionListener {
            override fun onLoadedLibraryIssue(maggio: Maggio, libraryIssue: LibraryIssue, file: File) { loaded = libraryIssue }
            override fun onFailedLoadingLibraryIssue(maggio: Maggio, issueID: String, file: File, e: Exception) = throw e
        })
        await { loaded != null }
        val libraryIssue = loaded!!
        assertTrue(libraryIssue.isProcessingContinuable)
        assertFalse(libraryIssue.isDownloadContinuable)
        val delegate = Delegate()
        libraryIssue.setLoadDelegate(delegate)
        val requests = server.requests.size

        libraryIssue.continueProcessing()
        await { "ready" in delegate.events || "failed" in delegate.events }
        assertNull(delegate.failure)
        assertEquals(requests, server.requests.size)
        assertTrue(File(directory, "issue/thumbnails").list()!!.isNotEmpty())
        assertTrue(libraryIssue.isReadyToBePreparedForPresentation)
    }

    @Test
    fun stateIsReadBackFromDiskAndDeletingStartsOver() {
        val server = server(MaggioIssueFixture.metadataXml("issue-5"))
        val libraryIssue = Maggio.getInstance().createLibraryIssue("issue-5", directory)
        val delegate = Delegate()
        libraryIssue.setLoadDelegate(delegate)
        start(libraryIssue, server)
        await { "ready" in delegate.events || "failed" in delegate.events }

        // A new process: the issue is found on disk, ready to be prepared.
        MaggioIssueFixture.configureMaggio(context)
        var loaded: LibraryIssue? = null
        Maggio.getInstance().loadLibraryIssue("issue-5", directory, object : Maggio.LibraryIssueAdditionListener {
            override fun onLoadedLibraryIssue(maggio: Maggio, libraryIssue: LibraryIssue, file: File) { loaded = libraryIssue }
            override fun onFailedLoadingLibraryIssue(maggio: Maggio, issueID: String, file: File, e: Exception) = throw e
        })
        await { loaded != null }
        assertTrue(loaded!!.isReadyToBePreparedForPresentation)
        assertFalse(loaded!!.isDownloadStartable)

        Maggio.getInstance().deleteLibraryIssue(loaded!!)
        assertFalse(File(directory, "readyToBePreparedForPresentation").exists())
        val again = Maggio.getInstance().createLibraryIssue("issue-5", directory)
        assertTrue(again.isDownloadStartable)
        assertFalse(again.isReadyToBePreparedForPresentation)
    }
}
