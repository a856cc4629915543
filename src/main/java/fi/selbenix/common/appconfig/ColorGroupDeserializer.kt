/*
 * Gson deserializer that builds a ColorGroup either from a single color string, used for both
 * modes, or from an object with dark and light color strings. Each string is normalized by
 * getColorString and parsed by Color.parseColor; any other primitive, such as a number, is
 * rejected.
 */
package fi.selbenix.common.appconfig

import android.graphics.Color

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

import java.lang.reflect.Type

class ColorGroupDeserializer: JsonDeserializer<ColorGroup> {

    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): ColorGroup {

        if (json == null) {
            throw JsonParseException("Null json")
        } else {
            // For example "336699" becomes "#336699" and fills both dark and light.
            if (json.isJsonPrimitive && json.asJsonPrimitive.isString){
                val dark = Color.parseColor(getColorString(json.asString))
                val light = Color.parseColor(getColorString(json.asString))
                return ColorGroup(dark, light)
            } else if (json.isJsonPrimitive) {
                throw JsonParseException("Color format not supported json")
            } else {
                val obj = json.asJsonObject

                val dark = Color.parseColor(getColorString("dark", obj))
                val light = Color.parseColor(getColorString("light", obj))

                return  ColorGroup(dark, light)
            }
        }
    }
}
