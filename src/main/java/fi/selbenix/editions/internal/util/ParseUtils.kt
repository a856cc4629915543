package fi.selbenix.editions.internal.util

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken

object ParseUtils {
    /**
     * Reads the next value as a string; a JSON null is consumed and gives [fallback].
     */
    @JvmStatic
    fun optString(reader: JsonReader, fallback: String?): String? {
        // nextString throws on a JSON null, so the null is consumed explicitly.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return fallback
        }
        return reader.nextString()
    }
}
