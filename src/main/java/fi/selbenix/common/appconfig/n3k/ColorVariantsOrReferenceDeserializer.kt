/*
 * Gson deserializer that turns a JSON object into either an inline ColorVariants value or a
 * list-of-strings reference.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import fi.selbenix.common.arrayWithName
import fi.selbenix.common.getStringValueOrNull

import java.lang.reflect.Type

internal class ColorVariantsOrReferenceDeserializer : JsonDeserializer<ColorVariantsOrReference> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ColorVariantsOrReference {
        context ?: throw JsonParseException("Context required")
        if (json !is JsonObject) throw JsonParseException("Expected a JSON object for ColorVariantsOrReference, got $json")
        // A value key wins over ref: when value is present, ref is never read, and the value is
        // handed to the context to parse as ColorVariants.
        val value = json["value"]
        return if (value != null) {
            ColorVariantsOrReference.Value(context.deserialize(value, ColorVariants::class.java))
        } else {
            // When arrayWithName gives null, the final JsonParseException fires; an empty array
            // gives an empty Ref.
            json.arrayWithName("ref")
                ?.map {
                    // One element for which getStringValueOrNull gives null aborts the whole parse
                    // instead of being skipped.
                    it.getStringValueOrNull()
                        ?: throw JsonParseException("ColorReference values must be strings, was $it")
                }
                ?.let { ColorVariantsOrReference.Ref(it) }
                ?: throw JsonParseException("Unrecognized ColorVariantsOrReference value $json")
        }
    }
}
