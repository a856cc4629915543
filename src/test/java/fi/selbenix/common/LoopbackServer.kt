/*
 * Serves HTTP on a loopback port for tests. Each request is logged into requests, passed to the
 * handler, and then closed. respond writes a status, headers and an optional body, and
 * awaitOnMainLooper waits for results that arrive through the main looper.
 */
package fi.selbenix.common

import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

/**
 * An HTTP server on 127.0.0.1 for the tests: every request goes to [handle], and the requests
 * seen are kept in [requests].
 */
class LoopbackServer(private val handle: (HttpExchange) -> Unit) {
    val requests: MutableList<HttpExchange> = Collections.synchronizedList(ArrayList())
    /**
     * Port 0 lets the system choose a free port; backlog 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        createContext("/") { exchange ->
            requests.add(exchange)
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        start()
    }

    /**
     * Has no trailing slash; callers append paths that start with /.
     */
    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    companion object {
        fun HttpExchange.respond(status: Int, body: ByteArray = ByteArray(0), vararg headers: Pair<String, String>) {
            headers.forEach { (name, value) -> responseHeaders.add(name, value) }
            // -1 tells HttpExchange there is no body; 0 would announce a chunked body.
            sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) responseBody.write(body)
        }

        /**
         * Runs the main looper (where the download callbacks arrive) until [condition] holds.
         */
        fun awaitOnMainLooper(timeoutMs: Long = 20_000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            // Checks the condition before idling, so it returns at once if the condition already
            // holds.
            while (!condition()) {
                shadowOf(Looper.getMainLooper()).idle()
                if (System.currentTimeMillis() > end) fail("timed out")
                Thread.sleep(10)
            }
        }
    }
}
