/*
 * Gson deserializer for Date that tries a list of DateFormats in order and returns the first
 * successful parse. Formats after the first are fallbacks, and using one is logged as a warning;
 * if none parses, or the element is null, an exception is thrown.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import fi.selbenix.common.Log

import java.lang.reflect.Type
import java.text.DateFormat
import java.util.Date

class DateParser(val formats: List<DateFormat> = listOf(
        DateFormatFactory.booksJsonDateFormat(),
        DateFormatFactory.readingListDateFormat(),
        DateFormatFactory.millisecondsWithZDateFormat(),
        DateFormatFactory.readingListFallbackDateFormat()
        )): JsonDeserializer<Date>{

    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): Date? {
        val dateString = json?.asString
        dateString ?: throw Exception("could not get date")

        for ((index, format) in formats.withIndex()) {
            // A throw from parse is treated like no result, so the next format is tried.
            val date = try {
                format.parse(dateString)
            } catch (t: Throwable) {
                null
            }
            if (date != null) {
                if (index > 0) {
                    Log.warn { "Fallback formatter used! Formatter index: $index" }
                }
                return date
            }
        }

        throw Exception("Could not parse date string: $dateString")
    }
}
