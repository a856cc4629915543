/*
 * Merges the "issues" arrays of several JSON files into one JSON object written to the given
 * stream. Calls must go open, then append for each file, then close. Open writes {"issues":[, each
 * append copies the elements of one file's issues array, and close writes ]} and closes the
 * writer. For inputs {"issues":[a,b]} and {"issues":[c]} the output is {"issues":[a,b,c]}.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import fi.selbenix.common.appconfig.GsonProvider

import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter

/**
 * Consolidates multiple files with the same structure into a single file.
 */
internal class FeedConsolidator(
        private val outputStream: OutputStream
) {
    /**
     * Null before open and after close; append and close throw IllegalStateException while it is
     * null.
     */
    private var writer: JsonWriter? = null
    private val gson = GsonProvider.defaultGson

    fun open() {
        check(writer == null) { "consolidator is already open" }
        writer = gson.newJsonWriter(OutputStreamWriter(outputStream)).also { writer ->
            writer.setHtmlSafe(true)
            writer.beginObject()
            writer.name("issues")
            writer.beginArray()
        }
    }

    fun append(file: File) {
        val nonNullWriter = checkNotNull(writer) { "open() has not been called" }
        val reader = gson.newJsonReader(
                InputStreamReader(FileInputStream(file), "UTF-8")
        )
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "issues" -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // Each element is parsed into a tree and written back as raw JSON text, so
                        // elements are copied one at a time without loading the whole file.
                        val json = JsonParser.parseReader(reader).toString()
                        nonNullWriter.jsonValue(json)
                    }
                    reader.endArray()
                }
                else -> {
                    // Keys other than issues are dropped from the output.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        reader.close()
    }

    fun close() {
        val nonNullWriter = checkNotNull(writer) { "open() has not been called" }
        nonNullWriter.endArray()
        nonNullWriter.endObject()
        nonNullWriter.close()
        writer = null
    }
}
