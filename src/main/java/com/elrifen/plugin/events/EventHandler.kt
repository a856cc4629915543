package com.elrifen.plugin.events

/**
 * Receives the events it subscribed to on the [ElriFenEventManagerImpl].
 */
interface EventHandler {

    /**
     * Runs on the publishing thread, outside the manager's lock.
     */
    fun onEvent(event: Event)
}
