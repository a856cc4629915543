/*
 * Gson adapter that flattens each element of a response array into an ElriFenResponse. deserialize
 * walks the array in order and passes each element to parseResponse, which sorts the object's
 * members by shape. Primitives become id entries, and nested objects become string maps. Their
 * non-primitive children are routed by name into property lists, property maps, and interaction,
 * connection and segment lists built by ElriFenResponseParser. Every collection is created anew
 * per call, so responses share no state.
 */
package com.elrifen.impl

import com.elrifen.Connection
import com.elrifen.Segment
import com.elrifen.impl.connection.ElriFenResponse
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Turns a JSON array of response objects into ElriFenResponse values; any non-array input yields
 * an empty list.
 */
class ElriFenResponseDeSerializer: JsonDeserializer<Collection<ElriFenResponse>> {

    companion object {
        /**
         * Expects a JSON object whose non-primitive members are also objects; Gson's asJsonObject
         * throws IllegalStateException on anything else, and that exception propagates out of
         * deserialize.
         */
        private fun parseResponse(json: JsonElement): ElriFenResponse {
            val idMap = HashMap<String, String>()
            // Holds both each member's primitive children and the object-valued properties in one
            // key space, so a property and a member with the same name overwrite each other, and
            // the last write wins.
            val parameters = HashMap<String, Map<String, String>>()
            val parameterList = HashMap<String, List<String>>()

            val interactions = ArrayList<Interaction>()
            val connections = ArrayList<Connection>()
            val segments = ArrayList<Segment>()

            val entries = json.asJsonObject.entrySet()
            entries.forEach {
                val key = it.key
                val value = it.value
                // Numbers and booleans are kept as text, e.g. 5 becomes "5".
                if (value.isJsonPrimitive) {
                    idMap[key] = value.asString
                } else {
                    val paramMap = HashMap<String, String>()
                    val nestedEntries = value.asJsonObject.entrySet()
                    nestedEntries.forEach {
                        val nestedKey = it.key
                        val nestedValue = it.value
                        if (nestedValue.isJsonPrimitive) {
                            paramMap[nestedKey] = nestedValue.asString
                        } else {
                            // Non-primitive children under any other name are skipped silently.
                            when (nestedKey) {
                                "properties" -> {
                                    nestedValue.asJsonObject.entrySet().forEach {
                                        val paramName = it.key
                                        val paramValue = it.value

                                        val paramValues = ArrayList<String>()
                                        if (paramValue.isJsonArray) {
                                            paramValue.asJsonArray.forEach {
                                                paramValues.add(it.asString)
                                            }
                                            // E.g. "tags": ["a","b"] gives properties["tags"] =
                                            // ["a","b"]; if a name repeats across members, the
                                            // last list is kept.
                                            parameterList[paramName] = paramValues
                                        } else {
                                            // Any non-array property is read as an object of
                                            // strings, e.g. "size": {"w": "1"} gives a map from w
                                            // to "1".
                                            val valueMap = HashMap<String, String>()
                                            paramValue.asJsonObject.entrySet().forEach {
                                                valueMap[it.key] = it.value.asString
                                            }
                                            parameters[paramName] = valueMap
                                        }
                                    }
                                }
                                "interactions" -> {
                                    nestedValue.asJsonArray.forEach {
                                        if (it.isJsonPrimitive) {
                                            // Plain-string entries go to idMap under the outer
                                            // member key, so each replaces the one before; "a":
                                            // {"interactions": ["x","y"]} leaves idMap["a"] = "y".
                                            idMap[key] = it.asString
                                        } else {
                                            val interaction = ElriFenResponseParser.getInteraction(it)
                                            interactions.add(interaction)
                                        }
                                    }
                                }
                                "connections" -> {
                                    nestedValue.asJsonArray.forEach {
                                        if (it.isJsonPrimitive) {
                                            // Same outer-key overwrite as for interactions;
                                            // objects become Connection values.
                                            idMap[key] = it.asString
                                        } else {
                                            val connection = ElriFenResponseParser.getConnection(it)
                                            connections.add(connection)
                                        }
                                    }
                                }
                                "segments" -> {
                                    nestedValue.asJsonArray.forEach {
                                        if (it.isJsonPrimitive) {
                                            idMap[key] = it.asString
                                        } else {
                                            val segment = ElriFenResponseParser.getSegment(it)
                                            segments.add(segment)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Stored for every object member, even one with no primitive children, so an
                    // empty map still records that the member existed.
                    parameters[key] = paramMap
                }
            }
            return ElriFenResponse(
                    singleMap = idMap,
                    nestedMap = parameters,
                    properties = parameterList,
                    interactions = interactions,
                    connections = connections,
                    segments = segments

            )
        }
    }

    /**
     * Output order matches the array order; type and context are not consulted.
     */
    override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): Collection<ElriFenResponse> {
        val payload = ArrayList<ElriFenResponse>()
        if (json.isJsonArray) {
            json.asJsonArray.forEach {
                val response = parseResponse(it)
                payload.add(response)
            }
        }
        return payload

    }
}
