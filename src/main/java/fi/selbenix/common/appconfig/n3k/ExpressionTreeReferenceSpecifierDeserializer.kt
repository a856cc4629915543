/*
 * Turns a JSON object into one ExpressionTreeReferenceSpecifier step. The object is keyed by
 * "name", "index" or "call", and each key holds an array laid out as [payload, optional flag, next
 * specifier?]. Keys are tested in that order, so the first one present decides the variant. The
 * trailing element is deserialized through the context again, which rebuilds the whole chain one
 * step at a time.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

internal class ExpressionTreeReferenceSpecifierDeserializer :
    JsonDeserializer<ExpressionTreeReferenceSpecifier> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): ExpressionTreeReferenceSpecifier {
        json ?: throw JsonParseException("Can't parse null")
        context ?: throw JsonParseException("Context required")

        // The nested specifier is the optional third element of the array
        fun optionalSpecifier(
            i: Int,
            array: JsonArray,
        ): ExpressionTreeReferenceSpecifier? {
            // i is the position of the nested specifier. If the array is shorter than that, the
            // chain ends here with null.
            if (array.size() > i) {
                return context.deserialize<ExpressionTreeReferenceSpecifier>(
                    array[i],
                    ExpressionTreeReferenceSpecifier::class.java,
                )
            } else {
                return null
            }
        }

        if (!json.isJsonObject) {
            throw JsonParseException("Expected a JSON object")
        }

        val jsonObject = json.asJsonObject

        if (jsonObject.has("name")) {
            val nameArgs = jsonObject.get("name")
            if (!nameArgs.isJsonArray) {
                throw JsonParseException("Expected a JSON array")
            }
            val nameArgsArray = nameArgs.asJsonArray
            // The array must have at least two elements. For example, ["foo", true] gives
            // Name("foo", null, true), and ["foo", false, {...}] links the next step.
            val name = nameArgsArray[0].asString
            val optional = nameArgsArray[1].asBoolean
            return ExpressionTreeReferenceSpecifier.Name(
                name,
                optionalSpecifier(2, nameArgsArray),
                optional,
            )
        }

        if (jsonObject.has("index")) {
            val indexArgs = jsonObject.get("index")
            if (!indexArgs.isJsonArray) {
                throw JsonParseException("Expected a JSON array")
            }
            val indexArgsArray = indexArgs.asJsonArray
            // The index payload is a full expression tree, so it goes through the
            // ExpressionTreeNode deserialization.
            val value = context.deserialize<ExpressionTreeNode>(indexArgsArray[0], ExpressionTreeNode::class.java)
            val optional = indexArgsArray[1].asBoolean
            return ExpressionTreeReferenceSpecifier.Index(
                value,
                optionalSpecifier(2, indexArgsArray),
                optional,
            )
        }

        if (jsonObject.has("call")) {
            val callArgs = jsonObject.get("call")
            if (!callArgs.isJsonArray) {
                throw JsonParseException("Expected a JSON array")
            }
            val callArgsArray = callArgs.asJsonArray
            // Parameters are read as a Gson array of nodes and then copied into an ArrayList,
            // because Call stores an ArrayList. [[], false] gives a call with no parameters.
            val parameters = ArrayList(
                context.deserialize<Array<ExpressionTreeNode>>(
                    callArgsArray[0],
                    Array<ExpressionTreeNode>::class.java,
                ).toList(),
            )
            val optional = callArgsArray[1].asBoolean
            return ExpressionTreeReferenceSpecifier.Call(
                parameters,
                optionalSpecifier(2, callArgsArray),
                optional,
            )
        }

        // The object held none of the three recognised keys.
        throw JsonParseException("Unrecognized ExpressionTreeReferenceSpecifier type")
    }
}
