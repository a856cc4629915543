// The analytics client example (README): configures the client against the server stand-in on
// loopback, registers the two plugins, sends page views, writes profile values, flushes, and prints
// the profile as the server holds it and the dialogue event the plugin published.
package com.elrifen.example

import com.elrifen.Callback
import com.elrifen.ElriFenClient
import com.elrifen.Error
import com.elrifen.Plugin
import com.elrifen.impl.InteractionRetriever
import com.elrifen.impl.configuration.ElriFenConfiguration
import com.elrifen.plugin.PropertiesBasedDialogue
import com.elrifen.plugin.VisitListener
import com.elrifen.plugin.events.ElriFenEventManagerImpl
import com.elrifen.plugin.events.Event
import com.elrifen.plugin.events.EventHandler
import com.elrifen.plugin.events.PropertiesDialogueEvent
import elrifenserver.ElriFenServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs the client end to end against an in-process ElriFenServer under Robolectric. The server
 * gets two PAGEVIEW interactions, one per plugin class. The client then writes three profile
 * values, performs two page views, flushes, and prints what the server stored. Each asynchronous
 * step is made blocking with a CountDownLatch that both its success and its error callback count
 * down, so the run continues after a failure or after 10 s. The client is closed before the server
 * is stopped.
 */
@RunWith(RobolectricTestRunner::class)
class ElriFenExample {

    @Test
    fun run() {
        val server = ElriFenServer()
        // The pluginClass field holds the plugin's class name, which is what registerPlugin
        // matches interactions against. Each parameter maps a language code to a list of values.
        server.addInteraction("PAGEVIEW", """{"id":"visits","pluginClass":"${VisitListener::class.java.name}",
            "parameters":{"total_visits_property":{"en":["visits"]},"nr_page_views_property":{"en":["pageViews"]}}}""")
        // The config value is a JSON object escaped into a JSON string, so its quotes appear as \"
        // inside the outer JSON.
        server.addInteraction("PAGEVIEW", """{"id":"welcome","pluginClass":"${PropertiesBasedDialogue::class.java.name}","positionName":"top",
            "parameters":{"config":{"en":["{\"title\":\"Welcome back, {{firstName}}\"}"]},"frontendViewCount":{"en":["always"]}}}""")
        println("server stand-in: ${server.hostName}")

        val configuration = ElriFenConfiguration.Builder()
            .setHostName(server.hostName)
            .setOverrideAppId("example-app")
            .build(RuntimeEnvironment.getApplication())
        // Builds the client with the saved state that init loads back.
        val client = ElriFenClient.init(configuration)
        // Both classes must be registered before the first getInteractions, because interactions
        // only start plugins of registered classes.
        client.registerPlugin(VisitListener::class.java)
        client.registerPlugin(PropertiesBasedDialogue::class.java)
        (client.eventManager as ElriFenEventManagerImpl).subscribe(PropertiesDialogueEvent::class.java.name, object : EventHandler {
            override fun onEvent(event: Event) = println("dialogue event: $event")
        }, false, "example")

        // Each write updates the client's local copy at once and waits in its log until the next
        // flush.
        client.setProfileValue("firstName", "Ann")
        client.addProfileValue("interests", "sports")
        client.incrementProfileValue("articlesRead", 3)
        // Each run performs one PAGEVIEW. The retriever hands back initialised plugins, and onLoad
        // is left to the caller, as here.
        repeat(2) { pageView(client).forEach { it.onLoad() } }

        val flushed = CountDownLatch(1)
        client.flush(object : Callback {
            override fun onSuccess() = flushed.countDown()
            override fun onError(error: Error) { println("flush failed: $error"); flushed.countDown() }
        })
        // A timeout is not treated as an error. The server profiles are printed with whatever
        // arrived.
        flushed.await(10, TimeUnit.SECONDS)
        server.profiles().forEach { profile ->
            println("server profile ${profile.id}:")
            // Properties whose names start with "_" are left out of the printout.
            profile.properties.filterKeys { !it.startsWith("_") }.forEach { (name, values) -> println("  $name = $values") }
            // An event without an interaction ID prints as, for example, "VIEW()".
            println("  events: " + profile.events.map { "${it.type}(${it.interactionId ?: ""})" })
        }
        client.close()
        server.stop()
    }

    private fun pageView(client: ElriFenClient): List<Plugin> {
        val done = CountDownLatch(1)
        val started = ArrayList<Plugin>()
        // The null activity means plugins started here get no activity.
        client.getInteractions("PAGEVIEW", mapOf("location" to "/home"), null, object : InteractionRetriever {
            override fun onInteractionRetrieveSuccess(plugins: List<Plugin>) { started.addAll(plugins); done.countDown() }
            override fun onInteractionRetrieveError(error: Error) { println("page view failed: $error"); done.countDown() }
        })
        done.await(10, TimeUnit.SECONDS)
        return started
    }

    companion object {
        /** Runs the example under Robolectric (README). */
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs the test class outside a test runner and turns its result into the process exit
            // code.
            val result = JUnitCore().run(ElriFenExample::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
