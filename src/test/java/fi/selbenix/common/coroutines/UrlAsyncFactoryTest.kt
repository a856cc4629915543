package fi.selbenix.common.coroutines

import fi.selbenix.common.LoopbackServer
import fi.selbenix.common.LoopbackServer.Companion.awaitOnMainLooper
import fi.selbenix.common.LoopbackServer.Companion.respond
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownloadQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UrlAsyncFactoryTest {
    private val queue: IUrlDownloadQueue = URLDownloadQueue("test", RuntimeEnvironment.getApplication())
    private var server: LoopbackServer? = null

    @After
    fun tearDown() {
        queue.cancelAllDownloads()
        server?.stop()
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun resumesWithTheDownloadedBytes() {
        val server = LoopbackServer {
            it.respond(200, "sqlite".toByteArray(), "Content-Type" to "application/x-sqlite3")
        }.also { server = it }

        val result = CoroutineScope(Dispatchers.IO).async { UrlAsyncFactory(queue).makeMemory(server.baseUrl + "/db") }
        awaitOnMainLooper { result.isCompleted }

        val response = result.getCompleted()
        assertEquals("sqlite", String(response.bytes))
        assertEquals("application/x-sqlite3", response.responseHeader("content-type"))
    }
}
