/*
 * Gson adapter that parses JSON into the SdkConfig subclass given as expectedClass. It can first
 * step into a nested key.
 */
package fi.selbenix.common.appconfig

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import fi.selbenix.common.analytics.http.BoundParameter
import fi.selbenix.common.analytics.http.BoundParameterParser

import java.lang.reflect.Type

class SdkConfigDeserializer(
    private val expectedClass: Class<out SdkConfig>,
    private val nestedConfigKey: String? = null,
) : JsonDeserializer<SdkConfig> {
    /**
     * A private copy of the default Gson with BoundParameterParser registered, so BoundParameter
     * fields parse.
     */
    private val gson: Gson = GsonProvider.defaultGson
        .newBuilder()
        .apply { registerTypeAdapter(BoundParameter::class.java, BoundParameterParser()) }
        .create()

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): SdkConfig {
        val topLevelJson = json.asJsonObject
        // If nestedConfigKey is present, its value is parsed: {"x":{...}} with key "x" uses the
        // inner object. Otherwise the whole object is used. The chosen value must be a JSON
        // object.
        val sdkSpecificJson = if (topLevelJson.has(nestedConfigKey)) {
            topLevelJson[nestedConfigKey]
        } else topLevelJson
        return gson.fromJson(sdkSpecificJson.asJsonObject, expectedClass)
    }
}
