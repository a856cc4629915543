/*
 * Copies an interaction's fields into the context once, at construction; the view and the
 * connection lookup are worked out again on each call.
 */
package com.elrifen.impl

import android.app.Activity
import android.view.View
import com.elrifen.Connection
import com.elrifen.InteractionContext

/**
 * What a plugin gets of its interaction: the parameter values for the client's locale (else the
 * interaction's default locale), the related connections and the activity's view.
 */
class InteractionContextImpl(
    interaction: Interaction,
    private val connections: List<Connection>,
    private val activity: Activity?,
    locale: String
) : InteractionContext {

    /**
     * Throws on access, not at construction, when the context was built without an activity.
     */
    override val view: View
        get() = activity?.window?.decorView ?: throw IllegalStateException("No activity for this interaction")
    override val name: String = interaction.name
    override val interactionTypeId: String = interaction.interactionTypeId
    override val interactionId: String = interaction.id
    override val pluginType: String = interaction.pluginType
    override val positionIdentifier: String = interaction.positionId
    override val positionName: String = interaction.positionName
    override val dialogueId: String = interaction.dialogueId
    override val dialogueName: String = interaction.dialogueName
    /**
     * Example: with locale en, default fi and values {fi: [a]}, the name maps to [a]; a name
     * lacking both locales is left out.
     */
    override val parameters: Map<String, List<String>> =
        interaction.parameters.mapNotNull { (name, byLocale) ->
            (byLocale[locale] ?: interaction.defaultLocale?.let { byLocale[it] })?.let { name to it }
        }.toMap()

    /**
     * Returns the first connection with a matching id, or null.
     */
    override fun getConnection(id: String): Connection? = connections.firstOrNull { it.id == id }
}
