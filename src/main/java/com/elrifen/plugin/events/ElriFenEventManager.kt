package com.elrifen.plugin.events

import com.elrifen.ElriFenClient

/**
 * The event bus shared by the plugins and the host app; one instance per process.
 */
interface ElriFenEventManager {

    fun publish(event: Event)

    companion object {
        @Volatile
        private var instance: ElriFenEventManager? = null

        /** Creates the shared instance on first use. */
        fun getInstance(client: ElriFenClient): ElriFenEventManager =
            instance ?: synchronized(this) {
                // Checked again under the lock, so threads racing on first use create only one
                // instance.
                instance ?: ElriFenEventManagerImpl().also { instance = it }
            }

        // Throws until getInstance(client) has run once.
        fun getInstance(): ElriFenEventManager =
            instance ?: throw IllegalStateException("ElriFenEventManager is not initialized")
    }
}
