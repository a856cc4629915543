/*
 * Lets Gson turn an op string into a DiffOperationType.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class DiffOperationTypeParser : JsonDeserializer<DiffOperationType> {


    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): DiffOperationType {
        // A null element throws here.
        val op = json?.asString ?: throw Exception("could not get operation")

        // Only the exact strings "+" and "-" match. Any other value, for example "add", throws,
        // and CatalogDiff.fromData catches that and returns null.
        when (op) {
            "+" -> return DiffOperationType.ADD
            "-" -> return DiffOperationType.REMOVE
            else -> {
               throw Exception("operation not permited")
            }
        }
    }


}
