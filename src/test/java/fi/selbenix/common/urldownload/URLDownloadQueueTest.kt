/*
 * Runs URLDownloadQueue end to end against a LoopbackServer. It covers memory and file downloads,
 * resuming with Range, failed writes, an unreachable host, error statuses, a redirect that sets a
 * cookie, and timeouts. run() attaches a listener that stores the completion result, queues the
 * download, and runs the main looper until the listener has fired. Each test keeps its server in
 * the field so tearDown can cancel any remaining downloads and then stop it. Tests that expect a
 * failure set maxRetryCount to 0, so the first failure is the one reported.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.LoopbackServer
import fi.selbenix.common.LoopbackServer.Companion.awaitOnMainLooper
import fi.selbenix.common.LoopbackServer.Companion.respond
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class URLDownloadQueueTest {
    private val queue: IUrlDownloadQueue = URLDownloadQueue("test", RuntimeEnvironment.getApplication())
    private var server: LoopbackServer? = null

    @After
    fun tearDown() {
        queue.cancelAllDownloads()
        server?.stop()
    }

    /**
     * Filled in by the listener. success stays null until onCompletion runs, and that is what the
     * waits poll for.
     */
    private class Completion {
        var success: Boolean? = null
        var exception: Exception? = null
    }

    private fun run(download: URLDownload): Completion {
        val completion = Completion()
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, isSuccess: Boolean, exception: Exception?) {
                completion.exception = exception
                completion.success = isSuccess
            }
        })
        queue.queueDownload(download)
        awaitOnMainLooper { completion.success != null }
        return completion
    }

    @Test
    fun downloadsToMemory() {
        val server = LoopbackServer { it.respond(200, "hello".toByteArray(), "X-Test" to "yes") }.also { server = it }
        val download = queue.urlDownloadFactory.downloadToMemory(URL(server.baseUrl + "/text"))

        val completion = run(download)

        assertEquals(true, completion.success)
        assertEquals(200, download.httpStatusCode)
        assertEquals("hello", download.responseAsUTF8String)
        // The server sends "X-Test" but the header is asked for in lower case, so the lookup is
        // expected to ignore case.
        assertEquals("yes", download.getResponseHeader("x-test"))
    }

    @Test
    fun resumesAnInterruptedFileDownloadWithRange() {
        // The bytes run 0..250 and then start again, so byte 251 is 0. A resume from the wrong
        // offset would change the file, and the final array comparison would catch it.
        val content = ByteArray(3000) { (it % 251).toByte() }
        val server = LoopbackServer { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            if (range == null) {
                // Promises the whole file, sends part of it and drops the connection.
                exchange.sendResponseHeaders(200, content.size.toLong())
                // The header promises 3000 bytes but only 1000 are written before the handler
                // returns. The first transfer therefore ends short, which leads the client to ask
                // again with a Range header.
                exchange.responseBody.write(content, 0, 1000)
                exchange.responseBody.flush()
            } else {
                // Handles only an open-ended range of the form "bytes=N-". For the expected
                // request N is 1000, which gives Content-Range "bytes 1000-2999/3000" and the last
                // 2000 bytes with status 206.
                val start = range.removePrefix("bytes=").removeSuffix("-").toInt()
                exchange.responseHeaders.add("Content-Range", "bytes $start-${content.size - 1}/${content.size}")
                exchange.respond(206, content.copyOfRange(start, content.size))
            }
        }.also { server = it }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "downloads/file.bin")
        // Removes any file from an earlier run, so the first request goes out without a Range
        // header.
        file.delete()
        val download = queue.urlDownloadFactory.downloadToFile(URL(server.baseUrl + "/file"), file)

        val completion = run(download)

        assertEquals(true, completion.success)
        // Exactly two requests are expected: the full one that was cut off after 1000 bytes, and
        // the resume.
        assertEquals(2, server.requests.size)
        assertEquals("bytes=1000-", server.requests[1].requestHeaders.getFirst("Range"))
        // The status reported is the one from the resumed request, not the first 200.
        assertEquals(206, download.httpStatusCode)
        assertArrayEquals(content, file.readBytes())
    }

    @Test
    fun reportsAFailedFileWriteAsAFailure() {
        val server = LoopbackServer { it.respond(200, ByteArray(3000) { i -> i.toByte() }) }.also { server = it }
        // Every write to /dev/full fails as on a full disk.
        val download = queue.urlDownloadFactory.downloadToFile(URL(server.baseUrl + "/file"), File("/dev/full"))
        download.maxRetryCount = 0

        val completion = run(download)

        assertFalse(completion.success!!)
        assertNotNull(completion.exception)
    }

    @Test
    fun reportsAnUnreachableServerAsAFailure() {
        // Binding to port 0 gets a free port, and closing the socket at once leaves that port with
        // nothing listening on it.
        val port = ServerSocket(0).use { it.localPort }
        val download = queue.urlDownloadFactory.downloadToMemory(URL("http://127.0.0.1:$port/gone"))
        download.maxRetryCount = 0

        val completion = run(download)

        assertFalse(completion.success!!)
        assertNotNull(completion.exception)
    }

    @Test
    fun skipsTheBodyOfAnErrorStatus() {
        val server = LoopbackServer { it.respond(404, "not here".toByteArray()) }.also { server = it }
        val download = queue.urlDownloadFactory.downloadToMemory(URL(server.baseUrl + "/missing"))

        val completion = run(download)

        // The transfer itself succeeds; the status tells the caller that nothing was found.
        assertTrue(completion.success!!)
        assertEquals(404, download.httpStatusCode)
        // The body of a 404 is not kept, even though the server sent "not here".
        assertEquals(0, download.downloadedBytes.size)
    }

    @Test
    fun reissuesARedirectThatSetsACookieWithTheCookie() {
        val server = LoopbackServer { exchange ->
            if (exchange.requestURI.path == "/start") {
                // The 302 carries both a Location and a Set-Cookie header. The target answers with
                // the Cookie header it received, or "none", so the body shows whether the cookie
                // went along on the reissued request.
                exchange.respond(302, ByteArray(0), "Location" to "/target", "Set-Cookie" to "session=abc")
            } else {
                exchange.respond(200, (exchange.requestHeaders.getFirst("Cookie") ?: "none").toByteArray())
            }
        }.also { server = it }
        val download = queue.urlDownloadFactory.downloadToMemory(URL(server.baseUrl + "/start"))

        val completion = run(download)

        assertEquals(true, completion.success)
        assertEquals("session=abc", download.responseAsUTF8String)
    }

    @Test
    fun failsWithATimeoutWhenTheServerDoesNotAnswer() {
        // The handler blocks on this latch for up to ten seconds, so the server doesn't answer
        // while the test moves the clock.
        val release = CountDownLatch(1)
        val server = LoopbackServer { exchange ->
            release.await(10, TimeUnit.SECONDS)
            exchange.respond(200, "late".toByteArray())
        }.also { server = it }
        val download = queue.urlDownloadFactory.downloadToMemory(URL(server.baseUrl + "/slow"))
        download.maxRetryCount = 0
        // The listener is attached here instead of through run(), because run() waits with
        // awaitOnMainLooper, and this test has to move the looper's clock in one-second steps.
        val completion = Completion()
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, isSuccess: Boolean, exception: Exception?) {
                completion.exception = exception
                completion.success = isSuccess
            }
        })

        queue.queueDownload(download)
        // The timeouts run on the main looper's clock, which the test moves on.
        val end = System.currentTimeMillis() + 10_000
        // Each round moves the main looper's clock by one second and sleeps 20 ms of real time.
        // The loop ends when the listener has fired, or after ten seconds of wall time.
        while (completion.success == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(20)
        }
        // Releases the blocked handler before the assertions, whatever the outcome was.
        release.countDown()

        assertEquals(false, completion.success)
        assertTrue(completion.exception is TimeoutException)
        assertTrue(download.didTimeout())
    }
}
