/*
 * Gson adapter that turns a JSON string into a java.net.URL. It yields null when ifNotNullOrBlank
 * returns null or when building the URL throws.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank

import java.lang.reflect.Type
import java.net.URL

class UrlParser : JsonDeserializer<URL?> {
    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): URL? {
        val urlString = json?.asString.ifNotNullOrBlank()
        return urlString?.let {
            try {
                URL(urlString)
            } catch (ex: Exception) {
                // Any exception from URL, such as MalformedURLException for "not a url", is logged
                // and turned into null rather than rethrown.
                Log.error(ex)
                null
            }
        }
    }
}
