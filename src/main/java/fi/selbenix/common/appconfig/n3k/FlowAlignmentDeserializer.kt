/*
 * Reads FlowAlignment from a JSON object whose keys mark the alignment, rather than from a plain
 * string. Any object that is missing the "c" key is rejected with a JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

internal class FlowAlignmentDeserializer : JsonDeserializer<FlowAlignment> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): FlowAlignment {
        context ?: throw JsonParseException("Context required")

        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for FlowAlignment, got $json")
        }

        // Only the presence of the key matters. {"c": null} also gives CENTER, because Gson stores
        // a JSON null as JsonNull rather than as a Kotlin null.
        if (json.get("c") != null) {
            return FlowAlignment.CENTER
        }

        throw JsonParseException("Unrecognized FlowAlignment value $json")
    }
}
