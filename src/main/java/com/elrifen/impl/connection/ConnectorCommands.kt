/*
 * Builds the RequestCommand values for each server operation by name. Query-style commands put
 * each value in a single-element list inside a parameters map and leave data null. The commands
 * that change properties instead pass the caller's map under "properties" in data and leave
 * parameters null. The timeline builder also normalizes nested event data with ArrayUtil and
 * serializes it to JSON before sending.
 */
package com.elrifen.impl.connection

import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.util.ArrayUtil
import com.google.gson.GsonBuilder
import java.util.Date

/**
 * Builds the different [RequestCommand] objects to send to the server.
 */
object ConnectorCommands {

    /**
     * The map is passed on unchanged. The increment and set builders use the same shape and differ
     * only in the command name.
     */
    fun getAddPropertiesCommand(values: Map<String, Collection<String>>): RequestCommand {
        val data: MutableMap<String, Any?> = HashMap()
        data["properties"] = values
        return RequestCommand(
            "addProperties", null, data
        )
    }

    /**
     * The event type's toString value and the interaction id are each sent as a one-element list.
     */
    fun getCreateEventCommand(eventType: ElriFenClientImpl.EventType, interactionId: String): RequestCommand {
        val parameters: MutableMap<String, Any?> = HashMap()
        parameters["type"] = listOf(eventType.toString())
        parameters["interaction"] = listOf(interactionId)
        return RequestCommand(
            "createEvent", parameters, null
        )
    }

    /**
     * A null argument leaves its key out. With both arguments null, the command still carries an
     * empty parameters map rather than null.
     */
    fun getGetPropertiesCommand(
        hash: String?,
        propertyIds: List<String>?
    ): RequestCommand {
        val parameters: MutableMap<String, Any?> = HashMap()
        if (hash != null) {
            parameters["hash"] = listOf(hash)
        }
        if (propertyIds != null) {
            parameters["property"] = propertyIds
        }
        return RequestCommand(
            "getProperties", parameters, null
        )
    }

    fun getIncrementPropertiesCommand(values: Map<String, Collection<String>>): RequestCommand {
        val data: MutableMap<String, Any?> = HashMap()
        data["properties"] = values
        return RequestCommand(
            "incrementProperties", null, data
        )
    }

    /**
     * The interaction key is always an empty list. For "PAGEVIEW" in any letter case,
     * timelineContext is left out. For other types, Gson turns the whole properties map into one
     * JSON string; for example, a map of a to 1 is sent as the single value {"a":1}.
     */
    fun getInteractionsCommand(eventType: String, properties: Map<String, Any?>): RequestCommand {
        val interactionParams: MutableMap<String, Any?> = HashMap()
        interactionParams["type"] = listOf(eventType)
        interactionParams["interaction"] = ArrayList<Any>()
        if (!"PAGEVIEW".equals(eventType, ignoreCase = true)) {
            interactionParams["timelineContext"] =
                listOf(GsonBuilder().create().toJson(properties))
        }
        return RequestCommand(
            "createEvent", interactionParams, null
        )
    }

    fun getProfileCommand(): RequestCommand {
        val parameters: MutableMap<String, Any?> = HashMap()
        // The flag is sent as the string "true", not as a boolean.
        parameters["forceCreate"] = listOf(true.toString())
        return RequestCommand(
            "getProfile", parameters, null
        )
    }

    /**
     * This command has a name only, with no parameters or data.
     */
    fun getPropertyLabelsCommand(): RequestCommand {
        return RequestCommand(
            "getPropertyLabels"
        )
    }

    fun getSetPropertiesCommand(values: Map<String, Collection<String>>): RequestCommand {
        val data: MutableMap<String, Any?> = HashMap()
        data["properties"] = values
        return RequestCommand(
            "setProperties", null, data
        )
    }

    /**
     * properties must hold a String under "profile", or the cast throws. interactionId, eventId
     * and timestamp are copied only when their keys exist, and each must then be a String. For
     * example, profile "p1" with eventId "e9" gives parameters profile ["p1"], type [eventType]
     * and eventId ["e9"], with no eventSource or timestamp.
     */
    fun getTimelineCommand(eventType: String, properties: Map<String, Any?>): RequestCommand {
        val parameters: MutableMap<String, Any?> = HashMap()
        val profileId = properties["profile"] as String
        parameters["profile"] = listOf(profileId)
        parameters["type"] = listOf(eventType)

        if (properties.containsKey("interactionId")) {
            parameters["eventSource"] = listOf(properties["interactionId"] as String)
        }
        if (properties.containsKey("eventId")) {
            parameters["eventId"] = listOf(properties["eventId"] as String)
        }
        if (properties.containsKey("timestamp")) {
            parameters["timestamp"] = listOf(properties["timestamp"] as String)
        }
        // Entries are copied only when properties["data"] is a Map that ArrayUtil.isArray rejects.
        // Otherwise data stays empty and is sent as "{}".
        var data: MutableMap<String, Any?> = LinkedHashMap()
        if (properties["data"] != null && properties["data"] is Map<*, *>) {
            if (!ArrayUtil.isArray(properties["data"])) {
                data.putAll(properties["data"] as Map<String, Any?>)
                // Each top-level value goes through ensureArray. When the result is a list whose
                // first element is a Map, every map element has each of its own values passed
                // through ensureArray too.
                for (key in ArrayUtil.getPropertiesFromObject(data)) {
                    data[key] = ArrayUtil.ensureArray(data[key])
                    val value = data[key]
                    if (value is List<*>) {
                        if (value.isNotEmpty() && value[0] is Map<*, *>) {
                            if (!(value[0] is Date)) {
                                for (`object` in value) {
                                    if (`object` is Map<*, *>) {
                                        val record = `object` as MutableMap<String, Any?>
                                        for (propertyKey in ArrayUtil.getPropertiesFromObject(`object`)) {
                                            record[propertyKey] = ArrayUtil.ensureArray(record[propertyKey])
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The normalized map becomes one JSON string, so the server receives the event data as
        // text inside the data parameter.
        parameters["data"] = ArrayUtil.ensureArray(GsonBuilder().create().toJson(data))
        return RequestCommand(
            "createTimelineEvent", parameters, null
        )
    }

}
