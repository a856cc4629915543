package com.elrifen.impl

import com.elrifen.Error
import com.elrifen.Plugin

/**
 * Receives the plugins started for the interactions of a page view (see
 * [com.elrifen.ElriFenClient.getInteractions]); the caller then runs their onLoad.
 */
interface InteractionRetriever {

    /**
     * The plugins are started, but their onLoad has not run yet.
     */
    fun onInteractionRetrieveSuccess(plugins: List<Plugin>)

    fun onInteractionRetrieveError(error: Error)
}
