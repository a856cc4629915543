/*
 * Checks that ImpressionBeaconPoster, built on a URLDownloadQueue through makeURLDownloading,
 * sends one GET to each beacon URL it is given. Requests are compared as a set because they may
 * arrive in either order. The try/finally cancels the queue and stops the server even when the
 * wait or an assertion fails.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.LoopbackServer
import fi.selbenix.common.LoopbackServer.Companion.awaitOnMainLooper
import fi.selbenix.common.LoopbackServer.Companion.respond
import fi.selbenix.common.urldownload.URLDownloadQueue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ImpressionBeaconPosterTest {
    @Test
    fun firesAGetAtEveryBeaconUrl() {
        val server = LoopbackServer { it.respond(200) }
        val queue = URLDownloadQueue("beacons", RuntimeEnvironment.getApplication())
        try {
            ImpressionBeaconPoster.makeURLDownloading(queue)
                .postToBeacons(listOf(URL(server.baseUrl + "/imp?id=1"), URL(server.baseUrl + "/imp?id=2")))

            awaitOnMainLooper { server.requests.size == 2 }
            assertEquals(setOf("GET /imp?id=1", "GET /imp?id=2"),
                server.requests.map { "${it.requestMethod} ${it.requestURI}" }.toSet())
        } finally {
            queue.cancelAllDownloads()
            server.stop()
        }
    }
}
