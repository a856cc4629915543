/*
 * Maps a String to raw JSON in Gson: reading re-serializes whatever JSON value comes next, and
 * writing emits the string as JSON without quoting it.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

internal class RawJsonAdapter : TypeAdapter<String>() {
    override fun read(`in`: JsonReader): String {
        return JsonParser.parseReader(`in`).toString()
    }

    override fun write(out: JsonWriter?, value: String?) {
        out?.jsonValue(value)
    }
}
