/*
 * Runs Fetch against a LoopbackServer. A manifest lists files by path, hash and size; Fetch
 * downloads each one into a folder and reports every saved file, then one final result, to a
 * Delegate. It also remembers where files of each hash already lie, so a later download can copy
 * them instead of fetching them again. File work runs on a single-thread executor and callbacks
 * reach the main looper through mainQueue, which awaitOnMainLooper runs until the delegate has a
 * result. The server logs each path it serves in requests, and the tests count those entries to
 * tell transfers from copies and retries.
 */
package fi.selbenix.richiefetch

import android.os.Handler
import android.os.Looper
import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.common.LoopbackServer
import fi.selbenix.common.LoopbackServer.Companion.awaitOnMainLooper
import fi.selbenix.common.LoopbackServer.Companion.respond
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.RunnableQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.richiefetch.download.Download
import fi.selbenix.richiefetch.manifest.ManifestParser
import fi.selbenix.richiefetch.manifest.ManifestPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FetchTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val queue = URLDownloadQueue("fetch", RuntimeEnvironment.getApplication())
    /**
     * One URLDownloadQueue, by delegation, serves as both the download queue and the download
     * factory that Fetch's networking needs.
     */
    private val networking = object : AppdataNetworking, IUrlDownloadQueue by queue,
        UrlDownloadFactory by queue.urlDownloadFactory {}
    /**
     * A single thread runs file work in the order it was submitted; both executors are shut down
     * in tearDown.
     */
    private val fileSystem = Executors.newSingleThreadExecutor()
    private val timer = Executors.newSingleThreadScheduledExecutor()

    /** Runs the posted work on the main looper (the tests idle it); delays run in real time. */
    private val mainQueue = object : RunnableQueue {
        private val handler = Handler(Looper.getMainLooper())
        override fun post(runnable: Runnable) {
            handler.post(runnable)
        }

        // After the real-time delay the runnable is still handed to the main looper, so delayed
        // and direct work run on the same thread.
        override fun postDelayed(delayMillis: Long, runnable: Runnable) {
            timer.schedule({ handler.post(runnable) }, delayMillis, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * The 3000 bytes repeat in a cycle of 251 (index 251 holds 0 again), so a lost or shifted
     * chunk changes the content and fails contentEquals.
     */
    private val bigFile = ByteArray(3000) { (it % 251).toByte() }
    /**
     * Synchronized, because the server's handler appends to it while the test reads it.
     */
    private val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val server = LoopbackServer { exchange ->
        val path = exchange.requestURI.path
        // The path is logged before the checks below, so a count of 1 means this is the first
        // request for that path.
        requests += path
        when {
            path == "/m/manifest.json" -> exchange.respond(200, """{"files": [
                {"path": "a.txt", "hash": "h-a", "size": 3000},
                {"path": "b/b.txt", "hash": "h-b", "size": 5},
                {"path": "copies/a-again.txt", "hash": "h-a", "size": 3000}
            ]}""".toByteArray())
            path == "/m/a.txt" -> exchange.respond(200, bigFile)
            // b.txt is unavailable at first.
            path == "/m/b/b.txt" && requests.count { it == "/m/b/b.txt" } == 1 -> exchange.respond(503)
            path == "/m/b/b.txt" -> exchange.respond(200, "bravo".toByteArray())
            // The n manifest changes after its first download: a.txt gets a new hash and content.
            path == "/n/manifest.json" && requests.count { it == path } == 1 ->
                exchange.respond(200, """{"files": [{"path": "a.txt", "hash": "h-1", "size": 3}]}""".toByteArray())
            path == "/n/manifest.json" ->
                exchange.respond(200, """{"files": [{"path": "a.txt", "hash": "h-2", "size": 5}]}""".toByteArray())
            // "one" is 3 bytes and matches h-1; "three" is 5 bytes and matches h-2.
            path == "/n/a.txt" && requests.count { it == path } == 1 -> exchange.respond(200, "one".toByteArray())
            path == "/n/a.txt" -> exchange.respond(200, "three".toByteArray())
            path == "/n/x.txt" -> exchange.respond(200, "one".toByteArray())
            else -> exchange.respond(404)
        }
    }

    /**
     * result stays null until a success or failure callback, which is the state the awaits poll
     * for.
     */
    private inner class Delegate : Download.DownloadDelegate {
        var result: Boolean? = null
        val files = mutableListOf<String>()
        override fun onDownloadFail(download: Download, exception: Exception?) { result = false }
        override fun onDownloadProgress(download: Download, totalbytesDownloaded: Long, totalbytesExpected: Long) {}
        override fun onDownloadSuccess(download: Download) { result = true }
        override fun onFileDownloadedToRelativePath(download: Download, relativeFilePath: String) { files += relativeFilePath }
    }

    /**
     * Each call builds a new Fetch over the same fetch and tmp folders, so what one Fetch records
     * there is seen by the next. The same mainQueue is passed three times.
     */
    private fun fetch() = Fetch(File(tmp.root, "fetch"), File(tmp.root, "tmp"), networking, fileSystem,
        mainQueue, mainQueue, mainQueue, null)

    @After
    fun tearDown() {
        queue.cancelAllDownloads()
        server.stop()
        fileSystem.shutdownNow()
        timer.shutdownNow()
    }

    @Test
    fun downloadsTheFilesOfAManifestIntoAFolder() {
        val manifestPath = File(tmp.root, "manifests/m.json").path
        val destination = File(tmp.root, "issue")
        val delegate = Delegate()

        fetch().startDownloadingManifest("${server.baseUrl}/m/manifest.json", manifestPath, destination.path, delegate)
        awaitOnMainLooper(30_000) { delegate.result != null }

        assertEquals(true, delegate.result)
        assertTrue(bigFile.contentEquals(File(destination, "a.txt").readBytes()))
        assertTrue(bigFile.contentEquals(File(destination, "copies/a-again.txt").readBytes()))
        assertEquals("bravo", File(destination, "b/b.txt").readText())
        assertEquals(setOf("a.txt", "b/b.txt", "copies/a-again.txt"), delegate.files.map { File(it).relativeTo(destination).path }.toSet())
        // One transfer for both files of hash h-a; b.txt retried after the 503.
        assertEquals(listOf("/m/a.txt", "/m/b/b.txt", "/m/b/b.txt", "/m/manifest.json"), requests.sorted())
        // The saved manifest keeps all three entries, both paths of hash h-a included.
        assertEquals(3, ManifestPersistence.parseManifestFromPath(manifestPath)!!.files.size)

        // A later download of the same files, by a new Fetch over the same registry, copies them
        // from the first folder instead of downloading them.
        val again = Delegate()
        val copy = File(tmp.root, "copy")
        // This overload takes a parsed manifest, so no manifest is requested. The count of 4 below
        // (manifest, a.txt, b.txt twice) shows that no file was fetched again.
        fetch().startDownloadingManifest(ManifestPersistence.parseManifestFromPath(manifestPath)!!, copy.path, again)
        awaitOnMainLooper(30_000) { again.result != null }

        assertEquals(true, again.result)
        assertEquals("bravo", File(copy, "b/b.txt").readText())
        assertTrue(bigFile.contentEquals(File(copy, "a.txt").readBytes()))
        assertEquals(4, requests.size)
    }

    @Test
    fun aManifestWithNoFilesSucceeds() {
        val delegate = Delegate()
        val manifest = ManifestParser.parseManifest("""{"files": []}""", "${server.baseUrl}/m/")!!
        fetch().startDownloadingManifest(manifest, File(tmp.root, "issue").path, delegate)
        awaitOnMainLooper { delegate.result != null }

        assertEquals(true, delegate.result)
    }

    @Test
    fun aManifestDownloadedAgainNoLongerOffersItsOldFilesForCopying() {
        val manifestPath = File(tmp.root, "manifests/n.json")
        val destination = File(tmp.root, "issue")
        val fetch = fetch()
        repeat(2) {
            // The saved manifest is removed, so the second download fetches the changed one.
            manifestPath.delete()
            val delegate = Delegate()
            // The same Fetch and destination both times: the second round gets the h-2 manifest,
            // and "three" replaces "one" in a.txt.
            fetch.startDownloadingManifest("${server.baseUrl}/n/manifest.json", manifestPath.path, destination.path, delegate)
            awaitOnMainLooper { delegate.result != null }
            assertEquals(true, delegate.result)
        }
        assertEquals("three", File(destination, "a.txt").readText())

        // No folder holds the file of hash h-1 any more, so it is downloaded rather than copied.
        val delegate = Delegate()
        val other = File(tmp.root, "other")
        // x.txt carries hash h-1, which only the first round's a.txt had, and that file has since
        // been replaced.
        val manifest = ManifestParser.parseManifest("""{"files": [{"path": "x.txt", "hash": "h-1", "size": 3}]}""", "${server.baseUrl}/n/")!!
        fetch.startDownloadingManifest(manifest, other.path, delegate)
        awaitOnMainLooper { delegate.result != null }

        assertEquals(true, delegate.result)
        assertEquals("one", File(other, "x.txt").readText())
    }

    @Test
    fun aMissingFileOrOneThatLeavesTheFolderFailsTheDownload() {
        // Each call uses a fresh Fetch and Delegate and returns the result after the looper has
        // delivered it.
        fun download(files: String): Boolean? {
            val delegate = Delegate()
            val manifest = ManifestParser.parseManifest("""{"files": $files}""", "${server.baseUrl}/m/")!!
            fetch().startDownloadingManifest(manifest, File(tmp.root, "issue").path, delegate)
            awaitOnMainLooper { delegate.result != null }
            return delegate.result
        }

        // The destination is tmp.root/issue, so this path would resolve to tmp.root/outside.txt.
        // It fails before any request is sent, leaving requests empty.
        assertEquals(false, download("""[{"path": "../outside.txt", "hash": "h-x"}]"""))
        assertFalse(File(tmp.root, "outside.txt").exists())
        assertEquals(emptyList<String>(), requests)
        // A 404 is not retried.
        assertEquals(false, download("""[{"path": "gone.txt", "hash": "h-g", "size": 4}]"""))
        // Exactly one request was made for gone.txt.
        assertEquals(listOf("/m/gone.txt"), requests)
    }
}
