/*
 * Gson deserializer that builds a TextStyle from a JSON object. It picks the variant by which key
 * is present and hands the inner parsing to the context.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import java.lang.reflect.Type

internal class TextStyleDeserializer : JsonDeserializer<TextStyle> {
    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext?): TextStyle {
        // The context is required for the nested deserialize calls below.
        if (context == null) {
            throw JsonParseException("Context required")
        }

        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for TextStyle, got $json")
        }

        // "value" is checked before "expr", so an object holding both keys becomes
        // TextStyle.Value.
        json["value"]?.let {
            return TextStyle.Value(context.deserialize(it, TextStyleValue::class.java))
        }

        json["expr"]?.let {
            return TextStyle.Expression(context.deserialize(it, ExpressionTreeNode::class.java))
        }

        throw JsonParseException("Unrecognized TextStyle value $json")
    }
}
