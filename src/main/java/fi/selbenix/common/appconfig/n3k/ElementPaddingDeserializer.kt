/*
 * Turns a JSON object into an ElementPadding by looking for the key single, directional or all,
 * and hands each nested padding value to the Gson context as a ParsedPadding. The keys are checked
 * in that fixed order, so the first one that yields an object decides the shape. An object with
 * none of them is rejected.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import fi.selbenix.common.objectWithName
import fi.selbenix.common.tryObjectWithName
import java.lang.reflect.Type

internal class ElementPaddingDeserializer : JsonDeserializer<ElementPadding> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ElementPadding {
        // Null input, a missing context or a non-object element each throw JsonParseException
        // before any key is looked up.
        if (json == null) throw JsonParseException("Can't parse null")
        if (context == null) throw JsonParseException("Context required")
        if (json !is JsonObject) throw JsonParseException("Expected a JSON object for ElementPadding, got $json")

        json.objectWithName("single")?.let {
            val padding: ParsedPadding? = context.deserialize(it, ParsedPadding::class.java)
            // If the context returns null, this line throws a NullPointerException rather than a
            // JsonParseException.
            return ElementPadding.Single(padding!!)
        }

        json.objectWithName("directional")?.let {
            val verticalObject = it.tryObjectWithName("v")
            val horizontalObject = it.tryObjectWithName("h")
            val vertical: ParsedPadding? = context.deserialize(verticalObject, ParsedPadding::class.java)
            val horizontal: ParsedPadding? = context.deserialize(horizontalObject, ParsedPadding::class.java)
            // Both directions must deserialize to non-null values, or the !! operators throw.
            return ElementPadding.Directional(
                vertical = vertical!!,
                horizontal = horizontal!!
            )
        }

        json.objectWithName("all")?.let {
            val top: ParsedPadding? = context.deserialize(it.tryObjectWithName("t"), ParsedPadding::class.java)
            val right: ParsedPadding? = context.deserialize(it.tryObjectWithName("r"), ParsedPadding::class.java)
            val bottom: ParsedPadding? = context.deserialize(it.tryObjectWithName("b"), ParsedPadding::class.java)
            val left: ParsedPadding? = context.deserialize(it.tryObjectWithName("l"), ParsedPadding::class.java)
            return ElementPadding.AllSides(
                top = top!!,
                right = right!!,
                bottom = bottom!!,
                left = left!!
            )
        }

        // Reached only when none of the three keys produced an object, for example with
        // {"padding":{}}.
        throw JsonParseException("Unrecognized ElementPadding type $json")
    }
}
