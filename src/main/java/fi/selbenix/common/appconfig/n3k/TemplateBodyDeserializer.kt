/*
 * Gson deserializer that picks the TemplateBody variant from whichever key a JSON object carries,
 * "textStyle" or "expression", and hands that key's value to the context to parse the nested type;
 * input with neither key throws JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import java.lang.reflect.Type

internal class TemplateBodyDeserializer : JsonDeserializer<TemplateBody> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): TemplateBody {
        // The nested types can only be parsed through the context, so it must be present.
        context ?: throw JsonParseException("Context required")
        val obj =
            json as? JsonObject ?: throw JsonParseException("Expected a JSON object for TemplateBody, got $json")
        // Checked before "expression", so an object holding both keys becomes TextStyle.
        obj.get("textStyle")?.let {
            val textStyleTemplate = context.deserialize<TextStyleTemplate>(it, TextStyleTemplate::class.java)
            return TemplateBody.TextStyle(textStyleTemplate)
        }
        obj.get("expression")?.let {
            val expressionTreeNode = context.deserialize<ExpressionTreeNode>(it, ExpressionTreeNode::class.java)
            return TemplateBody.Expression(expressionTreeNode)
        }
        throw JsonParseException("Unrecognized TemplateBody type $json")
    }
}
