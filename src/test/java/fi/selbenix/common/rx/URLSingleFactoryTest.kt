/*
 * Checks that a memory Single built by URLSingleFactory over a real URLDownloadQueue sends a POST
 * with its body and content type to a loopback server, then emits the response's status, body and
 * headers. The server echoes the request's method, Content-Type header and body back as its
 * response body, so one assertion covers all three parts of the request. The test runs the main
 * looper until the subscriber has stored the response.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.LoopbackServer
import fi.selbenix.common.LoopbackServer.Companion.awaitOnMainLooper
import fi.selbenix.common.LoopbackServer.Companion.respond
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class URLSingleFactoryTest {
    private val queue: IUrlDownloadQueue = URLDownloadQueue("test", RuntimeEnvironment.getApplication())
    private var server: LoopbackServer? = null

    @After
    fun tearDown() {
        // Cancels any queued download before the server stops, so nothing from this test is still
        // running when the server goes away.
        queue.cancelAllDownloads()
        server?.stop()
    }

    @Test
    fun postsTheRequestBodyAndEmitsTheResponse() {
        val server = LoopbackServer { exchange ->
            val echo = exchange.requestMethod + " " + exchange.requestHeaders.getFirst("Content-Type") + " " +
                String(exchange.requestBody.readBytes())
            // For this request the echo is "POST application/json {"a":1}", sent with status 201
            // and a Location header. The test reads that header back under a lower-case name, so
            // the lookup is expected to ignore case.
            exchange.respond(201, echo.toByteArray(), "Location" to "/items/1")
        }.also { server = it }
        val request = URLDownloadRequest(
            URL(server.baseUrl + "/items"),
            method = URLDownload.RequestMethod.POST,
            contentType = ContentType.JSON,
            bytesToUpload = "{\"a\":1}".toByteArray()
        )
        var response: URLDownloadMemoryResponse? = null

        URLSingleFactory.make(queue).makeMemorySingle(request).subscribeBy(onSuccess = { response = it })
        // The Single completes through the main looper, so the looper must be run here. response
        // stays null until onSuccess fires.
        awaitOnMainLooper { response != null }

        assertEquals(201, response!!.statusCode)
        assertEquals("POST application/json {\"a\":1}", String(response!!.bytes))
        assertEquals("/items/1", response!!.responseHeader("location"))
    }
}
