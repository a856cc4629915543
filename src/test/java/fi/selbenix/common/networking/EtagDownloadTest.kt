/*
 * Drives EtagDownload over an in-memory URLDownload against a LoopbackServer, with Delegate
 * holding the ETag between calls. EtagDownload reads delegate.etag to send If-None-Match and
 * writes the new tag back after a 200. It reports SUCCESS, NOT_MODIFIED or FAILED through
 * onDownloadCompleted, which the tests wait for on the main looper. The cases are the 200-then-304
 * cycle, a 404 that leaves the old tag alone, and a second download call made while the first is
 * pending. That second call sends no request and gets no callback.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.LoopbackServer
import fi.selbenix.common.LoopbackServer.Companion.awaitOnMainLooper
import fi.selbenix.common.LoopbackServer.Companion.respond
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class EtagDownloadTest {
    private val queue: IUrlDownloadQueue = URLDownloadQueue("test", RuntimeEnvironment.getApplication())
    private var server: LoopbackServer? = null

    @After
    fun tearDown() {
        queue.cancelAllDownloads()
        server?.stop()
    }

    /**
     * etag is a var because EtagDownload reads it before the request and sets it after a 200.
     */
    private class Delegate(override var etag: String?) : EtagDownload.Delegate {
        val results = ArrayList<EtagDownload.Result>()

        override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
            results.add(result)
        }
    }

    @Test
    fun answersNotModifiedWhenTheStoredEtagStillMatches() {
        // Returns 304 only for the exact quoted tag the server itself issued.
        val server = LoopbackServer { exchange ->
            if (exchange.requestHeaders.getFirst("If-None-Match") == "\"v1\"") {
                exchange.respond(304)
            } else {
                exchange.respond(200, "{}".toByteArray(), "ETag" to "\"v1\"")
            }
        }.also { server = it }
        val download = EtagDownload(queue.urlDownloadFactory.downloadToMemory(URL(server.baseUrl + "/data")), queue)
        val delegate = Delegate(null)

        download.download(delegate)
        awaitOnMainLooper { delegate.results.size == 1 }
        download.download(delegate)
        awaitOnMainLooper { delegate.results.size == 2 }

        assertEquals(listOf(EtagDownload.Result.SUCCESS, EtagDownload.Result.NOT_MODIFIED), delegate.results)
        assertEquals("\"v1\"", delegate.etag)
        // The first request has no conditional header because the delegate started with a null
        // tag.
        assertNull(server.requests[0].requestHeaders.getFirst("If-None-Match"))
        assertEquals("\"v1\"", server.requests[1].requestHeaders.getFirst("If-None-Match"))
    }

    @Test
    fun reportsAMissingResourceAsFailedAndKeepsTheEtag() {
        val server = LoopbackServer { it.respond(404) }.also { server = it }
        val download = EtagDownload(queue.urlDownloadFactory.downloadToMemory(URL(server.baseUrl + "/none")), queue)
        // Starts with a tag so the test can show that a failure leaves it unchanged.
        val delegate = Delegate("\"old\"")

        download.download(delegate)
        awaitOnMainLooper { delegate.results.isNotEmpty() }

        assertEquals(listOf(EtagDownload.Result.FAILED), delegate.results)
        assertEquals("\"old\"", delegate.etag)
    }

    @Test
    fun ignoresASecondCallWhileTheFirstIsPending() {
        val server = LoopbackServer { it.respond(200, "x".toByteArray(), "ETag" to "\"e\"") }.also { server = it }
        val download = EtagDownload(queue.urlDownloadFactory.downloadToMemory(URL(server.baseUrl + "/once")), queue)
        val first = Delegate(null)
        val second = Delegate(null)

        download.download(first)
        // Issued before the first call completes, which is the case that must be ignored.
        download.download(second)
        awaitOnMainLooper { first.results.isNotEmpty() }
        // The sleep and a final drain give a wrongly started second download time to reach the
        // server or its delegate before the counts are checked.
        Thread.sleep(200)
        awaitOnMainLooper { true }

        assertEquals(1, server.requests.size)
        assertEquals(listOf(EtagDownload.Result.SUCCESS), first.results)
        assertEquals(emptyList<EtagDownload.Result>(), second.results)
    }
}
