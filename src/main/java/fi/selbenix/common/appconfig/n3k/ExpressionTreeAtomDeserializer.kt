/*
 * Chooses the ExpressionTreeAtom kind from the key that the JSON object contains, then lets the
 * Gson context build that subclass. Keys are tested in the order number, n_u, string, ref. An
 * object that holds several of them resolves to the first.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

internal class ExpressionTreeAtomDeserializer : JsonDeserializer<ExpressionTreeAtom> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExpressionTreeAtom {
        if (json == null) throw JsonParseException("Can't parse null")
        if (context == null) throw JsonParseException("Context required")
        if (!json.isJsonObject) throw JsonParseException("Expected a JSON object")

        val obj = json.asJsonObject
        when {
            obj.has("number") -> return context.deserialize(json, ExpressionTreeAtom.Number::class.java)
            // Unlike the other branches, this one passes the nested value. With
            // {"n_u":{"n":12,...}}, for example, the inner object supplies n as 12.0.
            obj.has("n_u") -> return context.deserialize(obj.get("n_u"), ExpressionTreeAtom.NumberAndUnit::class.java)
            obj.has("string") -> return context.deserialize(json, ExpressionTreeAtom.String::class.java)
            obj.has("ref") -> return context.deserialize(json, ExpressionTreeAtom.Reference::class.java)
            else -> throw JsonParseException("Unsupported ExpressionTreeAtom format")
        }
    }
}
