/*
 * Provides one shared Gson instance, built lazily on first use, with custom adapters for Date,
 * Guid and URL so that config classes can declare fields of those types.
 */
package fi.selbenix.common.appconfig

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import fi.selbenix.common.Guid
import java.net.URL
import java.util.Date

object GsonProvider {

    val defaultGson: Gson by lazy {
        val builder = GsonBuilder()
        builder.registerTypeAdapter(Date::class.java, ThrowingDateParser())
        builder.registerTypeAdapter(Guid::class.java, GuidParser())
        builder.registerTypeAdapter(URL::class.java, UrlParser())
        builder.create()
    }
}
