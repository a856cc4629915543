package com.elrifen

import android.view.View

/**
 * Everything a plugin learns about the position and dialogue it was delivered for.
 */
interface InteractionContext {
    val view: View
    val name: String
    /**
     * @return the type of interaction
     */
    val interactionTypeId: String
    /**
     * @return the interaction ID
     */
    val interactionId: String
    /**
     * @return the type of plugin
     */
    val pluginType: String
    /**
     * @return the ID of the position
     */
    val positionIdentifier: String
    /**
     * @return the name of the position
     */
    val positionName: String
    /**
     * @return the ID of the dialogue this position is delivered for
     */
    val dialogueId: String
    /**
     * @return the name of the dialogue this position is delivered for
     */
    val dialogueName: String
    /**
     * @return a map of parameters, where the key is the parameter name and the list of values as lists. E.g. `tags: ["tag1", "tag2"]`
     */
    val parameters: Map<String, List<String>>

    /**
     * @return a `Connection` as identified by the `id`
     */
    fun getConnection(id: String): Connection?
}
