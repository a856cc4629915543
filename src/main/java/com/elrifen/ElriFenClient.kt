package com.elrifen

import android.app.Activity
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.InteractionRetriever
import com.elrifen.impl.configuration.ElriFenConfiguration
import com.elrifen.plugin.events.ElriFenEventManager

/**
 * The client of the profile server, as plugins and the app use it. Profile writes apply to the
 * local copy at once and reach the server with the next flush (about 5 s after a write, or
 * [flush]); reads come from the local copy. Callbacks run on a background thread.
 */
interface ElriFenClient {

    /**
     * Each call builds a new client over the same saved files.
     */
    companion object {
        /** Starts a client for the configuration; its saved state is loaded back. */
        fun init(configuration: ElriFenConfiguration): ElriFenClient = ElriFenClientImpl(configuration)
    }

    val eventManager: ElriFenEventManager

    /**
     * The first local value, or null when there is none.
     */
    fun getProfileValue(name: String): String?

    fun getProfileValues(name: String): List<String>

    /**
     * Replaces all values of the property with the single value.
     */
    fun setProfileValue(name: String, value: String)

    fun setProfileValues(name: String, values: List<String>)

    /**
     * Appends to the property's values.
     */
    fun addProfileValue(name: String, value: String)

    /**
     * Adds the number to the first value, where a missing value counts as 0. Only that one value
     * is kept.
     */
    fun incrementProfileValue(name: String, value: Number)

    /** Counts a view of the interaction. */
    fun createViewEvent(interactionId: String)

    /**
     * Queues a timeline event. [properties] may hold "profile" (else the current profile ID),
     * "interactionId", "eventId", "timestamp" and a "data" map.
     */
    fun createTimelineEvent(eventType: String, properties: Map<String, Any?>, callback: Callback? = null)

    /** Lets interactions start this plugin class (matched by its class name). */
    fun registerPlugin(pluginClass: Class<out Plugin>)

    /**
     * Sends the event (e.g. "PAGEVIEW") and starts the plugins of the interactions the server
     * answers with; the retriever gets them initialised, the caller runs their onLoad.
     */
    fun getInteractions(eventType: String, properties: Map<String, Any?>, activity: Activity?, retriever: InteractionRetriever)

    /** Sends the pending writes and events now. */
    fun flush(callback: Callback? = null)

    /** Saves the pending writes and the local profile copy, and stops the client. */
    fun close()
}
