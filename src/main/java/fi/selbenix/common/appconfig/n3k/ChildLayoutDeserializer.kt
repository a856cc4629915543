/*
 * Gson deserializer that chooses a ChildLayout by which key a JSON object holds, not by a string
 * value.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import java.lang.reflect.Type

internal class ChildLayoutDeserializer : JsonDeserializer<ChildLayout> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ChildLayout {
        // A null context or a non-object element, such as the bare string "lv", fails with
        // JsonParseException.
        context ?: throw JsonParseException("Context required")
        if (json !is JsonObject) throw JsonParseException("Expected a JSON object for ChildLayout, got $json")
        // Key order sets precedence, so an object with both lv and fh gives LINEAR_VERTICAL; a key
        // set to JSON null still counts, because only an absent key returns null.
        return when {
            json["lv"] != null -> ChildLayout.LINEAR_VERTICAL
            json["fh"] != null -> ChildLayout.FLOW_HORIZONTAL
            else -> throw JsonParseException("Unrecognized ChildLayout value $json")
        }
    }
}
