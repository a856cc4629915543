package com.elrifen.impl

import com.elrifen.Plugin

/**
 * The plugin classes the client may start, keyed by class name (an interaction's pluginClass).
 */
class PluginManager {

    private val plugins = HashMap<String, Class<out Plugin>>()

    @Synchronized
    fun registerPlugin(pluginClass: Class<out Plugin>) {
        // A second class with the same name replaces the first.
        plugins[pluginClass.name] = pluginClass
    }

    /**
     * Null when no class is registered under that name.
     */
    @Synchronized
    fun getPlugin(pluginClass: String): Class<out Plugin>? = plugins[pluginClass]
}
