/*
 * Gson adapter for Date that fails on every call with IllegalStateException. Its message asks for
 * DateParser to be registered for Date instead.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type
import java.util.Date

class ThrowingDateParser : JsonDeserializer<Date?> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date? {
        error("Register DateParser as the type adapter for Date in your Gson instance")
    }
}
