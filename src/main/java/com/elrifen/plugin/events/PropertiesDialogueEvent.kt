package com.elrifen.plugin.events

/**
 * Published by PropertiesBasedDialogue: the dialogue configuration (JSON) with its profile tokens
 * filled in, for the host app to show at the position.
 */
data class PropertiesDialogueEvent(
    val interactionId: String,
    val positionName: String,
    val config: String
) : Event
