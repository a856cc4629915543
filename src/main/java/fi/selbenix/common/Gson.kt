/*
 * Adds lookups on Gson JSON trees. The plain helpers return null when a member is missing, JSON
 * null or of another type, while tryObjectWithName throws JsonParseException in those cases.
 */
package fi.selbenix.common

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive

fun JsonObject.arrayWithName(name: String) = get(name) as? JsonArray
fun JsonObject.objectWithName(name: String): JsonObject? = this[name] as? JsonObject

fun JsonObject.tryObjectWithName(name: String): JsonObject {
    if (!this.has(name)) {
        throw JsonParseException("Expected to find array with name $name in $this")
    }
    val value = this[name]
    if (value !is JsonObject) {
        throw JsonParseException("Expected value with name $name in $this to be an object")
    }
    return value
}

/**
 * Returns the text only for string primitives, so numbers and booleans give null rather than their
 * string form.
 */
fun JsonPrimitive.getStringValueOrNull() = if (isString) asString else null
fun JsonElement.getStringValueOrNull(): String? = (this as? JsonPrimitive)?.getStringValueOrNull()

private inline fun <reified T>JsonObject.valueWithName(name: String) = this[name] as T?
