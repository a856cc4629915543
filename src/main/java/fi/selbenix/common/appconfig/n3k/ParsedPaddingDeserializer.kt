/*
 * Reads a ParsedPadding from a JSON object. The object holds either a "value" object with fields v
 * (amount) and u (unit), or an "expression" element. Null input, a missing context, a non-object
 * and a shape with neither key all throw JsonParseException rather than returning null.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import fi.selbenix.common.objectWithName

import java.lang.reflect.Type

class ParsedPaddingDeserializer : JsonDeserializer<ParsedPadding> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ParsedPadding {
        if (json == null) {
            throw JsonParseException("Can't parse null")
        }

        if (context == null) {
            throw JsonParseException("Context required")
        }

        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for ParsedPadding, got $json")
        }

        // "value" is tested first, so it wins when both keys are present. A missing v or u fails
        // at the !! with a NullPointerException, not a JsonParseException.
        json.objectWithName("value")?.let {
            val value = context.deserialize<Double>(it["v"], Double::class.java)
            val unit = context.deserialize<SizeUnit>(it["u"], SizeUnit::class.java)
            return ParsedPadding.Value(value!!, unit!!)
        }

        // Any element under "expression" is passed whole to ExpressionTreeNode deserialization.
        json["expression"]?.let { exprJson ->
            val expr = context.deserialize<ExpressionTreeNode>(exprJson, ExpressionTreeNode::class.java)
            return ParsedPadding.Expression(expr!!)
        }

        throw JsonParseException("Unrecognized ParsedPadding type $json")
    }
}
