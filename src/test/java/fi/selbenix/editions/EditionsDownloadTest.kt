/*
 * Robolectric tests of edition downloads, with EditionsTestSupport serving the backend data and
 * building a ready editions instance. They cover a fresh download after a package version change,
 * a second download of an edition already downloading, a second IssueDownloader call for a running
 * edition, and disk usage per edition and in total. After each test, tearDown resets the
 * singletons and deletes any copied data dir so the next test starts clean.
 */
package fi.selbenix.editions

import android.content.ContentValues
import android.content.Intent
import fi.selbenix.common.Scopes
import fi.selbenix.editions.EditionsTestSupport.app
import fi.selbenix.editions.EditionsTestSupport.await
import fi.selbenix.editions.EditionsTestSupport.download
import fi.selbenix.editions.EditionsTestSupport.readyEditions
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.service.IssueDownloader
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Date
import java.util.UUID

/**
 * The SDK's download rules that the plugin's tests don't reach, against the backend stand-in
 * (stubs/java/backend over the sample data or a copy of it).
 */
@RunWith(RobolectricTestRunner::class)
class EditionsDownloadTest {
    private val magazine = UUID.fromString("c4d8e1f2-3a5b-4c6d-8e9f-0a1b2c3d4e03")
    private val freeDaily = UUID.fromString("3f1c2a6e-8d4b-4f0e-9a51-0c7d2e9b1a01")
    /**
     * Set only by a test that works on a copy of the sample data, so tearDown deletes that copy
     * alone.
     */
    private var dataDir: File? = null

    @After
    fun tearDown() {
        EditionsTestSupport.resetSingletons()
        dataDir?.deleteRecursively()
    }

    @Test
    fun aDownloadedEditionIsDownloadedAgainWhenItsPackageVersionChanges() {
        val data = EditionsTestSupport.sampleCopy().also { dataDir = it }
        EditionsTestSupport.serve(data)
        val editions = readyEditions()
        assertTrue(download(editions, magazine))
        // The updater knows the downloaded edition with its catalog versions.
        await { editions.onDiskEditionsUpdater.onDiskEditions[magazine] }

        // Taken before the edit; a downloaded date not before it proves a new download.
        val changed = Date()
        val json = File(data, "editions/selbenixmag-2026-11-28.json")
        // Raises the package version from 3 to 5 in the edition's JSON before the feed is updated.
        json.writeText(json.readText().replace("\"version\": 3", "\"version\": 5"))
        EditionsTestSupport.updateFeed(editions)

        // On disk again, downloaded after the change: the stand-in serves only the new package.
        await { editions.downloadedEditionsProvider.downloadedEditions().firstOrNull { it.id == magazine && !it.downloadedDate.before(changed) } }
    }

    @Test
    fun aSuspendingDownloadOfAnEditionThatIsDownloadingResumes() {
        EditionsTestSupport.serve()
        val editions = readyEditions()
        val presenter = editions.editionPresenter as EditionPresenterImpl
        val edition = EditionsTestSupport.edition(editions, magazine)
        var second: Job? = null

        // The lambda runs while the download is in progress; the second download starts once,
        // undispatched, so it begins before the first has finished.
        assertTrue(download(editions, magazine) {
            if (second == null) second = Scopes.main.launch(start = CoroutineStart.UNDISPATCHED) { presenter.downloadEdition(edition) }
        })
        // The second call has finished by the time the first download returns.
        assertTrue(second!!.isCompleted)
    }

    @Test
    fun aSecondDownloadOfARunningEditionFailsThatCallerOnly() {
        EditionsTestSupport.serve()
        readyEditions()
        val values = ContentValues().apply {
            put("guid", magazine.toString())
            put("is_available_free", true)
        }
        // Records each finish as the pair of cancelled flag and exception.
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

        IssueDownloader.INSTANCE.download(magazine, values, running)
        IssueDownloader.INSTANCE.download(magazine, values, second)

        // Checked at once: the second caller is told of a non-cancelled failure with an exception
        // during its own call.
        assertEquals(1, second.finished.size)
        assertFalse(second.finished[0].first)
        assertNotNull(second.finished[0].second)
        // The running download finishes once, not cancelled and without an exception.
        assertEquals(listOf(false to null), await { running.finished.toList().takeIf { it.isNotEmpty() } })
    }

    @Test
    fun diskUsageIsReportedPerEditionAndInTotal() {
        EditionsTestSupport.serve()
        val editions = readyEditions()
        assertTrue(download(editions, magazine) && download(editions, freeDaily))

        var one: Long? = null
        var total: Long? = null
        editions.editionsDiskUsageProvider.diskUsageByDownloadedEdition(magazine) { one = it }
        editions.editionsDiskUsageProvider.totalDiskUsageByDownloadedEditionsInBytes { total = it }

        // Sums file lengths under the given path, walked recursively, for comparison with the
        // provider's figures.
        fun size(path: String) = File(app.filesDir, path).walk().filter { it.isFile }.sumOf { it.length() }
        assertEquals(size("issues/$magazine"), await { one })
        assertEquals(size("issues/$magazine") + size("issues/$freeDaily"), await { total })
    }
}
