/*
 * Runs AppconfigDownload against a LoopbackServer on the Robolectric main looper and checks both
 * the stored config and the saved ETag. Each test builds an AppconfigStore over one
 * SharedPreferences file and hands it, with a URLDownloadQueue's factory, to AppconfigDownload. It
 * then collects the EtagDownload.Result values passed to the callback, and awaitOnMainLooper polls
 * until the expected count arrives. The first test follows the conditional-request cycle: a 200
 * with an ETag yields SUCCESS and saves both config and tag, then the second call's 304 yields
 * NOT_MODIFIED. The second test shows that a body which does not parse leaves store and
 * preferences untouched.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import fi.selbenix.common.LoopbackServer
import fi.selbenix.common.LoopbackServer.Companion.awaitOnMainLooper
import fi.selbenix.common.LoopbackServer.Companion.respond
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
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
class AppconfigDownloadTest {
    private val context = RuntimeEnvironment.getApplication()
    private val queue: IUrlDownloadQueue = URLDownloadQueue("test", context)
    private val preferences = context.getSharedPreferences("appconfig-test", Context.MODE_PRIVATE)
    /**
     * Set by each test once its server starts, so tearDown can stop it; stays null if a test fails
     * before that.
     */
    private var server: LoopbackServer? = null

    @After
    fun tearDown() {
        // Downloads still queued are cancelled before the server they target is stopped.
        queue.cancelAllDownloads()
        server?.stop()
    }

    private val configJson = """
        {"richie_app_id": "app-1", "editions_issue_metadata_url": "https://example.com/meta",
         "editions_orgs": ["org-a", "org-b"], "editions_enable_crosswords": true}
    """.trimIndent()

    @Test
    fun downloadsAndParsesTheConfigThenKeepsItWhenNotModified() {
        // Answers 304 only when the client sends back the exact quoted tag from the first reply,
        // so NOT_MODIFIED on the second call proves the ETag was saved and reused.
        val server = LoopbackServer { exchange ->
            if (exchange.requestHeaders.getFirst("If-None-Match") == "\"c1\"") {
                exchange.respond(304)
            } else {
                exchange.respond(200, configJson.toByteArray(), "ETag" to "\"c1\"")
            }
        }.also { server = it }
        // The server stands in for the config host: same path and query, loopback address (the
        // URL is built once a process, so the SDK's tests take its port when it comes first).
        System.setProperty("TEST_RUNNER_SERVER_URL", server.baseUrl + "/")
        UrlProvider.configure(context, "fi.almenex.app")
        // URL.file is the path plus query, so only those are kept from the configured appconfig
        // URL, while host and port come from the loopback server.
        val url = URL(server.baseUrl + UrlProvider.appconfigUrl.file)
        val store = AppconfigStore(EditionsConfig::class.java, preferences)
        val download = AppconfigDownload(url, queue.urlDownloadFactory, queue, store, preferences, NetworkStateProvider(context))
        val results = ArrayList<EtagDownload.Result>()

        download.download { results.add(it) }
        // The first result must arrive before the second call, because a call made while one is
        // pending is ignored (see EtagDownloadTest) and results would stop at one.
        awaitOnMainLooper { results.size == 1 }
        download.download { results.add(it) }
        awaitOnMainLooper { results.size == 2 }

        assertEquals(listOf(EtagDownload.Result.SUCCESS, EtagDownload.Result.NOT_MODIFIED), results)
        val query = server.requests[0].requestURI.query
        assertEquals(true, server.requests[0].requestURI.path.endsWith("/config/v1"))
        // Each parameter is matched by substring, so their order within the query does not matter.
        assertEquals(true, query.contains("device_type=phone") && query.contains("client_version=1.0") && query.contains("build_version=1"))
        val config = store.appconfig!!
        assertEquals("app-1", config.richieAppId)
        assertEquals(URL("https://example.com/meta"), config.editionsIssueMetadataUrl)
        assertEquals(listOf("org-a", "org-b"), config.editionsOrgs)
        // The ETag is saved under this preferences key with its quotes intact.
        assertEquals("\"c1\"", preferences.getString("richieappconfigetag", null))
        // A new store starts from the saved config.
        assertEquals("app-1", AppconfigStore(EditionsConfig::class.java, preferences).appconfig?.richieAppId)
    }

    @Test
    fun rejectsAConfigThatDoesNotParse() {
        // A 200 with an ETag but a body that is not a JSON object, so only parsing can fail.
        val server = LoopbackServer { it.respond(200, "[not a config".toByteArray(), "ETag" to "\"bad\"") }.also { server = it }
        val store = AppconfigStore(EditionsConfig::class.java, preferences)
        val download = AppconfigDownload(URL(server.baseUrl + "/config/v1"), queue.urlDownloadFactory, queue, store,
            preferences, NetworkStateProvider(context))
        val results = ArrayList<EtagDownload.Result>()

        download.download { results.add(it) }
        awaitOnMainLooper { results.isNotEmpty() }

        assertEquals(listOf(EtagDownload.Result.FAILED), results)
        // A failed parse stores neither the config nor its ETag.
        assertNull(store.appconfig)
        assertNull(preferences.getString("richieappconfigetag", null))
    }
}
