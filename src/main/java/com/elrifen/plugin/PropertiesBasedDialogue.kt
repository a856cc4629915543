/*
 * Reads a JSON config string from the interaction parameters, fills {{key}} tokens with profile
 * values and publishes the result as a dialogue event. init must run before onLoad, because both
 * lateinit fields are set there. onLoad also records a view event when frontendViewCount is
 * "always".
 */
package com.elrifen.plugin

import com.elrifen.ElriFenClient
import com.elrifen.InteractionContext
import com.elrifen.Plugin
import com.elrifen.plugin.events.ElriFenEventManager
import com.elrifen.plugin.events.PropertiesDialogueEvent

/**
 * Takes a JSON object from configuration, replaces tokens and fires an event to display content.
 */
class PropertiesBasedDialogue : Plugin {
    private lateinit var elriFenClient: ElriFenClient
    private lateinit var interactionContext: InteractionContext

    override fun init(client: ElriFenClient, interactionContext: InteractionContext) {
        this.elriFenClient = client
        this.interactionContext = interactionContext
        ElriFenEventManager.getInstance(client)
    }

    override fun onLoad() {

        // get configuration
        val configFromUser = interactionContext.parameters["config"]?.firstOrNull() ?: "{}";

        // replace tokens
        val formatted = replaceTokens(configFromUser)

        // show dialogue
        elriFenClient.eventManager.publish(
            PropertiesDialogueEvent(interactionContext.interactionId, interactionContext.positionName, formatted)
        )

        // log a view if needed
        val frontendViewCount =
            interactionContext.parameters["frontendViewCount"]?.get(0) ?: ""
        // Only "always" records a view; any other value, or none, records nothing.
        if (frontendViewCount.isNotEmpty()) {
            when (frontendViewCount) {
                "always" -> elriFenClient.createViewEvent(interactionContext.interactionId)
            }
        }
    }

    /**
     * The match is non-greedy, so "{{a}} and {{b}}" yields the keys "a" and "b" rather than one
     * key spanning both.
     */
    internal fun replaceTokens(config: String) : String {
        return Regex("\\{\\{(.*?)\\}\\}").replace(config) { match ->
            val key = match.groupValues[1]
            val values = elriFenClient.getProfileValues(key)
            val valueString = values.joinToString(",");

            // A token with no profile values stays as written, so "{{name}}" is left unchanged;
            // several values join as "x,y".
            if (valueString.isEmpty()) {
                match.value
            } else {
                valueString
            }
        }
    }

    override fun onDestroy() {

    }
}
