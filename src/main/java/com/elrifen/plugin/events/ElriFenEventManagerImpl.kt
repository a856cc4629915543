package com.elrifen.plugin.events

/**
 * Delivers each published event, on the publishing thread, to the handlers subscribed to its class
 * name, in subscription order.
 */
class ElriFenEventManagerImpl internal constructor() : ElriFenEventManager {

    private class Subscription(val handler: EventHandler, val once: Boolean, val listenerId: String)

    private val subscriptions = LinkedHashMap<String, MutableList<Subscription>>()

    /**
     * @param eventName the fully qualified class name of the event
     * @param once whether the handler is dropped after its first event
     * @param listenerId the owner, whose handlers [clearEventHandlers] removes
     */
    @Synchronized
    fun subscribe(eventName: String, handler: EventHandler, once: Boolean, listenerId: String) {
        /**
         * A handler subscribed twice is called twice for each event.
         */
        subscriptions.getOrPut(eventName) { ArrayList() }.add(Subscription(handler, once, listenerId))
    }

    @Synchronized
    fun clearEventHandlers(listenerId: String) {
        // Emptied lists stay in the map; publish then finds no targets.
        subscriptions.values.forEach { list -> list.removeAll { it.listenerId == listenerId } }
    }

    override fun publish(event: Event) {
        // Targets are copied and one-shot handlers removed under the lock, then called outside it.
        // A handler may therefore subscribe or publish without deadlock or concurrent
        // modification.
        val targets = synchronized(this) {
            // Only the exact class name matches, so a subclass event skips handlers of its parent.
            val list = subscriptions[event.javaClass.name] ?: return
            val targets = list.toList()
            list.removeAll { it.once }
            targets
        }
        targets.forEach { it.handler.onEvent(event) }
    }
}
