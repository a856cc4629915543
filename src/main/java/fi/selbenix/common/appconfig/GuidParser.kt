/*
 * Converts Guid values to and from plain JSON strings for Gson.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import fi.selbenix.common.Guid
import java.lang.reflect.Type

class GuidParser : JsonDeserializer<Guid>, JsonSerializer<Guid> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Guid {
        val jsonString: String? = json?.asString
        val jsonGuid: Guid = if (jsonString != null) {
            // A string that Guid.newGuid rejects (returns null for) fails the whole parse with a
            // plain Exception rather than yielding a null field.
            Guid.newGuid(jsonString) ?: throw (Exception("guid not valid"))
        } else {
            // Only reached when the element or its string is null, which also aborts
            // deserialization.
            throw (Exception("could not get guid string"))
        }
        return jsonGuid
    }

    override fun serialize(src: Guid?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        return if (src != null) {
            JsonPrimitive(src.toString())
        } else {
            // A null Guid produces no JSON element at all.
            null
        }
    }
}
