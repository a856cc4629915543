/*
 * Robolectric tests of the client built through init against an in-process test server. They check
 * that profile writes are kept locally, sent on flush and read back, and that view and timeline
 * events, page-view interactions and plugins reach the server. They also check that a new client
 * picks up saved writes. Failed flushes, offline state and a rejected API either keep writes for
 * later or block them. The flushNow and pageView helpers turn callback APIs into blocking calls
 * with a CountDownLatch and a 10-second limit. Every client made is recorded so tearDown closes it
 * before the server stops.
 */
package com.elrifen.impl

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.elrifen.Callback
import com.elrifen.ElriFenClient
import com.elrifen.Error
import com.elrifen.Plugin
import com.elrifen.impl.configuration.ElriFenConfiguration
import com.elrifen.plugin.PropertiesBasedDialogue
import com.elrifen.plugin.VisitListener
import com.elrifen.plugin.events.ElriFenEventManagerImpl
import com.elrifen.plugin.events.Event
import com.elrifen.plugin.events.EventHandler
import com.elrifen.plugin.events.PropertiesDialogueEvent
import elrifenserver.ElriFenServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The client as a caller gets it (ElriFenClient.init), against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ElriFenClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ElriFenServer()
    /**
     * Every client made through client() is added here so tearDown can close it. A test that
     * closes a client itself removes it.
     */
    private val clients = ArrayList<ElriFenClient>()

    /**
     * The host name defaults to the shared server's. The failed-flush test builds its client by
     * hand because it needs to keep the configuration object.
     */
    private fun client(hostName: String = server.hostName): ElriFenClientImpl {
        val configuration = ElriFenConfiguration.Builder().setHostName(hostName).setOverrideAppId("app-1").build(app)
        return (ElriFenClient.init(configuration) as ElriFenClientImpl).also { clients.add(it) }
    }

    /** Flushes and returns the error, null on success. */
    private fun ElriFenClient.flushNow(): Error? {
        // Either callback counts the latch down. If neither fires within 10 seconds, the
        // assertTrue fails the test.
        val latch = CountDownLatch(1)
        // Written on the callback's thread and read after await. The latch's countDown/await
        // ordering makes the write visible.
        var result: Error? = null
        flush(object : Callback {
            override fun onSuccess() = latch.countDown()
            override fun onError(error: Error) { result = error; latch.countDown() }
        })
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        return result
    }

    /**
     * Holds pageView's error, since pageView itself returns only the plugins and gives an empty
     * list on failure.
     */
    private var retrieveError: Error? = null

    private fun ElriFenClient.pageView(): List<Plugin> {
        val latch = CountDownLatch(1)
        val result = ArrayList<Plugin>()
        getInteractions("PAGEVIEW", mapOf("location" to "/home"), null, object : InteractionRetriever {
            override fun onInteractionRetrieveSuccess(plugins: List<Plugin>) { result.addAll(plugins); latch.countDown() }
            override fun onInteractionRetrieveError(error: Error) { retrieveError = error; latch.countDown() }
        })
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        return result
    }

    /**
     * profileId is set only once the client has a profile on the server. The !! fails the test if
     * no flush has created one.
     */
    private fun serverProfile(client: ElriFenClientImpl) = server.profile(client.profileId!!)!!

    @After
    fun tearDown() {
        // Clients are closed before the server stops.
        clients.forEach { it.close() }
        server.stop()
    }

    @Test
    fun profileWritesAreFlushedInOrderAndReadBack() {
        val client = client()
        client.setProfileValue("name", "Ann")
        client.addProfileValue("list", "a")
        client.setProfileValues("tags", listOf("x"))
        // Both values arrive even though both calls land in the same batch.
        client.addProfileValue("tags", "y")        // set then add: both arrive
        client.setProfileValue("score", "5")
        // Score is set to 5 and then incremented by 2, so the server holds 7. Count starts unset
        // and is incremented twice, so it holds 2.
        client.incrementProfileValue("score", 2)
        client.incrementProfileValue("count", 1)
        client.incrementProfileValue("count", 1)
        assertEquals(listOf("x", "y"), client.getProfileValues("tags"))   // local copy at once

        assertNull(client.flushNow())
        val properties = serverProfile(client).properties
        assertEquals(mapOf("name" to listOf("Ann"), "list" to listOf("a"), "tags" to listOf("x", "y"), "score" to listOf("7"), "count" to listOf("2")), properties)
        // One command per kind of write, after getProfile and before getProperties, rather than
        // one per call. The adds also go before the sets, whatever order the calls were made in.
        assertEquals(listOf("getProfile", "addProperties", "setProperties", "incrementProperties", "getProperties"), server.commandLog)

        // The returned map is the server's live property map, so this edit is what reloadProfile
        // fetches.
        properties["name"] = mutableListOf("Bob")                       // changed on the server
        client.reloadProfile()
        assertEquals("Bob", client.getProfileValue("name"))
        assertNull(client.flushNow())                                    // nothing pending: nothing sent
        // Six commands: the five from the first flush plus one for reloadProfile. The empty flush
        // adds none.
        assertEquals(6, server.commandLog.size)
    }

    @Test
    fun viewAndTimelineEventsReachTheServer() {
        val client = client()
        var result: Error? = null
        val callback = object : Callback {
            override fun onSuccess() {}
            override fun onError(error: Error) { result = error }
        }
        client.createTimelineEvent("purchase", emptyMap(), callback)
        // With no profile yet, the callback fires before createTimelineEvent returns, so no
        // waiting is needed.
        assertTrue(result is Error.InvalidParameters)                     // no profile yet

        client.setProfileValue("name", "Ann")
        assertNull(client.flushNow())
        // Two identical view events are both recorded (450) and are not merged.
        client.createViewEvent("i1")
        client.createViewEvent("i1")
        // The nested data map reaches the server as a JSON string, with each value wrapped in a
        // list (454).
        client.createTimelineEvent("purchase", mapOf("interactionId" to "i1", "data" to mapOf("sku" to "A1")))
        assertNull(client.flushNow())

        val profile = serverProfile(client)
        assertEquals(listOf("VIEW", "VIEW"), profile.events.map { it.type })
        assertEquals(listOf("i1", "i1"), profile.events.map { it.interactionId })
        val timeline = profile.timeline.single()
        assertEquals("purchase" to "i1", timeline.type to timeline.interactionId)
        assertEquals(listOf("{\"sku\":[\"A1\"]}"), timeline.parameters["data"])
    }

    @Test
    fun pageViewStartsThePlugins() {
        server.addInteraction("PAGEVIEW", """{"id":"vl1","pluginClass":"${VisitListener::class.java.name}","defaultLocale":"en",
            "parameters":{"total_visits_property":{"en":["visits"]},"nr_page_views_property":{"en":["pageViews"]}}}""")
        // The event expected at 479 carries the en config, with {{name}} filled from the profile
        // and the unknown placeholder left as it is.
        server.addInteraction("PAGEVIEW", """{"id":"d1","pluginClass":"${PropertiesBasedDialogue::class.java.name}","positionName":"top",
            "parameters":{"config":{"fi":["{}"],"en":["{\"title\":\"Hello {{name}} {{missing}}\"}"]},"frontendViewCount":{"en":["always"]}}}""")
        // An interaction whose class was never registered does not make the page view fail.
        server.addInteraction("PAGEVIEW", """{"id":"u1","pluginClass":"com.example.Unknown"}""")
        server.addSegment("""{"id":"s1","name":"Readers"}""")
        val client = client()
        client.registerPlugin(VisitListener::class.java)
        client.registerPlugin(PropertiesBasedDialogue::class.java)
        client.setProfileValue("name", "Ann")
        val events = ArrayList<Event>()
        val manager = client.eventManager as ElriFenEventManagerImpl
        // Handlers are subscribed under the tag "test" so that clearEventHandlers("test") at 476
        // removes them.
        manager.subscribe(PropertiesDialogueEvent::class.java.name, object : EventHandler {
            override fun onEvent(event: Event) { events.add(event) }
        }, false, "test")

        // Two page views, each loading and then destroying every returned plugin. The result is
        // two dialogue events, pageViews 2 and visits 1.
        repeat(2) { client.pageView().forEach { it.onLoad(); it.onDestroy() } }
        manager.clearEventHandlers("test")

        assertEquals(listOf("Readers"), client.segments.map { it.name })
        assertEquals(List(2) { PropertiesDialogueEvent("d1", "top", "{\"title\":\"Hello Ann {{missing}}\"}") }, events)
        assertEquals("1" to "2", client.getProfileValue("visits") to client.getProfileValue("pageViews"))
        assertNull(client.flushNow())
        val profile = serverProfile(client)
        assertEquals(listOf("2"), profile.properties["pageViews"])
        // Each load of the dialogue is recorded as a VIEW event with its interaction id, once per
        // page view.
        assertEquals(listOf("d1", "d1"), profile.events.filter { it.type == "VIEW" }.map { it.interactionId })
    }

    @Test
    fun savedLogAndCacheAreLoadedByANewClient() {
        // This client writes and closes without flushing. It is removed from clients so tearDown
        // does not close it a second time.
        client().apply { setProfileValue("name", "Ann"); close(); clients.remove(this) }
        val next = client()
        // The new client sees the value from the saved cache, and its flush sends the saved write.
        assertEquals("Ann", next.getProfileValue("name"))
        assertNull(next.flushNow())
        assertEquals(listOf("Ann"), serverProfile(next).properties["name"])
    }

    @Test
    fun failedFlushKeepsTheWritesForTheNextTry() {
        // A server started and then stopped gives a host name with nothing listening, so the flush
        // fails with InternalError.
        val closed = ElriFenServer().apply { stop() }
        val configuration = ElriFenConfiguration.Builder().setHostName(closed.hostName).setOverrideAppId("app-1").build(app)
        val client = (ElriFenClient.init(configuration) as ElriFenClientImpl).also { clients.add(it) }
        client.setProfileValue("name", "Ann")
        assertTrue(client.flushNow() is Error.InternalError)
        // The client reads the host name from the configuration when it sends. Changing the
        // configuration redirects the next flush, which carries the failed write as well as the
        // new one (506).
        configuration.hostName = server.hostName
        client.addProfileValue("tags", "a")
        assertNull(client.flushNow())
        assertEquals(mapOf("name" to listOf("Ann"), "tags" to listOf("a")), serverProfile(client).properties)
    }

    @Test
    fun writesWaitWhileOfflineAndGoOutWhenOnline() {
        val client = client()
        // While offline, canSendRequests is false, the flush answers NoNetworkConnectionError, and
        // no command reaches the server.
        setOnline(false)
        assertFalse(client.canSendRequests())
        client.setProfileValue("name", "Ann")
        assertEquals(Error.NoNetworkConnectionError, client.flushNow())
        assertTrue(server.commandLog.isEmpty())

        setOnline(true)
        val deadline = System.currentTimeMillis() + 10000
        // Going online makes the client send on its own, with no callback to wait on. The test
        // therefore polls profileId for up to 10 seconds.
        while (client.profileId == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(listOf("Ann"), serverProfile(client).properties["name"])
    }

    /**
     * Changes the shadowed default network, broadcasts CONNECTIVITY_ACTION, and idles the main
     * looper so receivers run before this returns.
     */
    private fun setOnline(online: Boolean) {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setDefaultNetworkActive(online)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun rejectedApiDisablesTheClient() {
        // Once the server rejects the API, the first flush answers NotEnabled and the client stops
        // sending.
        server.apiSupported = false
        val client = client()
        client.setProfileValue("name", "Ann")
        assertEquals(Error.NotEnabled, client.flushNow())
        assertFalse(client.canSendRequests())

        // The client stays disabled after the server accepts again. Flush and page view both
        // answer NotEnabled, and no command ever reaches the server.
        server.apiSupported = true
        assertEquals(Error.NotEnabled, client.flushNow())
        assertTrue(client.pageView().isEmpty())
        assertEquals(Error.NotEnabled, retrieveError)
        assertTrue(server.commandLog.isEmpty())
    }
}
