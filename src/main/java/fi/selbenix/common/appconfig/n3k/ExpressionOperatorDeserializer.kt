/*
 * Maps an operator symbol string from JSON, such as "??" or "<=", to its ExpressionOperator
 * constant by exact match. The context argument is never used.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

internal class ExpressionOperatorDeserializer : JsonDeserializer<ExpressionOperator> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExpressionOperator {
        if (json == null) throw JsonParseException("Can't parse null")
        // Objects, arrays and JSON null are rejected here. A numeric primitive gets through and is
        // read as its string form, which matches no symbol.
        if (!json.isJsonPrimitive) throw JsonParseException("Operator must be a primitive")

        // The match is case- and whitespace-sensitive, so " +" or "AND" reaches the else branch,
        // which quotes the rejected text.
        when (val asString = json.asJsonPrimitive.asString) {
            "+" -> return ExpressionOperator.ADDITION
            "-" -> return ExpressionOperator.SUBTRACTION
            "*" -> return ExpressionOperator.MULTIPLICATION
            "/" -> return ExpressionOperator.DIVISION
            "==" -> return ExpressionOperator.EQUALS
            "!=" -> return ExpressionOperator.NOT_EQUALS
            "<" -> return ExpressionOperator.LT
            ">" -> return ExpressionOperator.GT
            ">=" -> return ExpressionOperator.GTE
            "<=" -> return ExpressionOperator.LTE
            "&&" -> return ExpressionOperator.AND
            "||" -> return ExpressionOperator.OR
            "??" -> return ExpressionOperator.NIL_COALESCE
            else -> throw JsonParseException("Unrecognized operator string '$asString'")
        }
    }
}
