/*
 * Collects JSON rules keyed by event class name, then subscribes this handler once per collected
 * name with the shared event manager under the given listener id. Incoming events find their rules
 * by their runtime class name.
 */
package com.elrifen.plugin

import com.elrifen.ElriFenClient
import com.elrifen.plugin.events.ElriFenEventManager
import com.elrifen.plugin.events.ElriFenEventManagerImpl
import com.elrifen.plugin.events.Event
import com.elrifen.plugin.events.EventHandler
import org.json.JSONObject

/**
 * Base class for plugins that handle events according to rules registered per event class.
 */
abstract class EventServiceBase internal constructor(
    val elriFenClient: ElriFenClient,
    private val listenerUUID: String
) : EventHandler {
    private val rulesByEvent = HashMap<String, MutableList<JSONObject>>()
    /**
     * Rules for the same name build up in registration order, and duplicates are kept.
     */
    private fun addRule(eventName: String, rule: JSONObject) {
        val ruleList = rulesByEvent[eventName]
        if (ruleList != null) {
            ruleList.add(rule)
        } else {
            val list = ArrayList<JSONObject>()
            list.add(rule)
            rulesByEvent[eventName] = list
        }
    }

    fun getRules(event: Event): List<JSONObject> {
        // Throws if no rule was registered under this event's class name.
        return rulesByEvent[event.javaClass.name]!!
    }

    fun registerEvent(rule: JSONObject, className: String) {
        addRule(className, rule)
    }

    /**
     * Only names registered before this call get subscribed.
     */
    fun subscribeListeners() {
        val eventManager = ElriFenEventManager.getInstance() as ElriFenEventManagerImpl
        for (eventName in rulesByEvent.keys) {
            eventManager.subscribe(eventName, this, false, listenerUUID)
        }
    }

}
