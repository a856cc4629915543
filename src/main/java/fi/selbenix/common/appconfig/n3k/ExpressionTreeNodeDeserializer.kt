/*
 * Builds an ExpressionTreeNode from a JSON object that carries either an "atom" key or an
 * "operation" key. Atoms are handed back to the Gson context, and operations recurse into the
 * context for each operand. Every unexpected shape ends in a JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

internal class ExpressionTreeNodeDeserializer : JsonDeserializer<ExpressionTreeNode> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): ExpressionTreeNode {
        context ?: throw JsonParseException("Context required")

        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for ExpressionTreeNode, got $json")
        }

        // The atom check runs first, so an object that has both keys becomes an Atom. The whole
        // object, including the "atom" key, is passed on as an ExpressionTreeNode.Atom.
        if (json.has("atom")) {
            return context.deserialize<ExpressionTreeNode.Atom>(
                json,
                ExpressionTreeNode.Atom::class.java,
            )
        }

        if (!json.has("operation")) {
            throw JsonParseException("Unrecognized ExpressionTreeNode type")
        }

        val opJson = json.get("operation")

        if (!opJson.isJsonObject) {
            throw JsonParseException("Expected a JSON object for operation")
        }

        val op = opJson.asJsonObject
        // The operation is expected to look like {"operator": ..., "operands": [left, right]}.
        if (!op.has("operator") || !op.has("operands")) {
            throw JsonParseException("Expected operator and operands for operation $op")
        }

        val operator = context.deserialize<ExpressionOperator>(
            op.get("operator"),
            ExpressionOperator::class.java,
        )

        val operands = op.get("operands")
        if (!operands.isJsonArray) {
            throw JsonParseException("Expected an array of operands, got $operands")
        }

        val operandsArray = operands.asJsonArray
        // Only two operands are required. Any elements after the second are never read, so [a, b,
        // c] builds an Operation of a and b.
        if (operandsArray.size() < 2) {
            throw JsonParseException("Expected two operands, got $operandsArray")
        }

        // Each operand is deserialized as ExpressionTreeNode again, so nesting recurses through
        // this same dispatch. Left is resolved before right.
        val left = context.deserialize<ExpressionTreeNode>(operandsArray[0], ExpressionTreeNode::class.java)
        val right = context.deserialize<ExpressionTreeNode>(operandsArray[1], ExpressionTreeNode::class.java)

        return ExpressionTreeNode.Operation(
            operator,
            left,
            right,
        )
    }
}
