package com.elrifen.impl

import com.elrifen.Connection
import com.elrifen.Segment
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Reads the interaction, connection and segment objects of a response. Their JSON keys are the
 * names of the fields they fill; "parameters" maps a name to a list of values (connections) or to
 * a map of locale to values (interactions).
 */
internal object ElriFenResponseParser {

    /**
     * A missing key, a JSON null, an object or an array all read as null, and callers then fall
     * back to an empty string.
     */
    private fun JsonObject.string(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * A single value becomes a one-element list, so "a" and ["a"] both give listOf("a").
     */
    private fun values(json: JsonElement): List<String> =
        if (json.isJsonArray) json.asJsonArray.map { it.asString } else listOf(json.asString)

    fun getInteraction(json: JsonElement): Interaction {
        val obj = json.asJsonObject
        val parameters = LinkedHashMap<String, Map<String, List<String>>>()
        // Each parameter must hold an object of locale to values. LinkedHashMap keeps the
        // parameters in the order the server sent them.
        obj.getAsJsonObject("parameters")?.entrySet()?.forEach { (name, byLocale) ->
            parameters[name] = byLocale.asJsonObject.entrySet().associate { (locale, v) -> locale to values(v) }
        }
        return Interaction(
            id = obj.string("id") ?: "",
            name = obj.string("name") ?: "",
            interactionTypeId = obj.string("interactionTypeId") ?: "",
            pluginClass = obj.string("pluginClass") ?: "",
            pluginType = obj.string("pluginType") ?: "",
            positionId = obj.string("positionId") ?: "",
            positionName = obj.string("positionName") ?: "",
            dialogueId = obj.string("dialogueId") ?: "",
            dialogueName = obj.string("dialogueName") ?: "",
            defaultLocale = obj.string("defaultLocale"),
            parameters = parameters
        )
    }

    fun getConnection(json: JsonElement): Connection {
        val obj = json.asJsonObject
        // A connection's parameters map a name straight to values; with no "parameters" key the
        // map is empty.
        val parameters = obj.getAsJsonObject("parameters")?.entrySet()
            ?.associate { (name, v) -> name to values(v) } ?: emptyMap()
        return ConnectionImpl(obj.string("id") ?: "", parameters)
    }

    fun getSegment(json: JsonElement): Segment {
        val obj = json.asJsonObject
        return SegmentImpl(obj.string("id") ?: "", obj.string("name") ?: "")
    }
}
