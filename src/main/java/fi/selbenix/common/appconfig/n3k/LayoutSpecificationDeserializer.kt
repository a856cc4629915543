/*
 * Turns a JSON object into a LayoutSpecification by reading each field through the Gson context
 * and then turning the arrays into lists. A null input, a non-object, a false enable flag, an
 * absent field or any exception during nested parsing all give null. Only a missing context
 * throws. A spec is built only when enable is true and every field except ignoreArticles is
 * present.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import fi.selbenix.common.Log

import java.lang.reflect.Type
import java.util.ArrayList
import java.util.HashMap

/** Hand-rolled Gson deserializer for [LayoutSpecification] that returns null instead of failing
 * when anything in it doesn't match entirely.  **/
class LayoutSpecificationDeserializer : JsonDeserializer<LayoutSpecification?> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): LayoutSpecification? {
        // A null element gives null rather than an exception.
        if (json == null) {
            return null
        }

        // Every nested read below needs the context, so its absence throws instead of returning
        // null like the other failures.
        if (context == null) {
            throw JsonParseException("Context must not be null")
        }

        if (json !is JsonObject) {
            Log.error("Expected a JSON object for LayoutSepcification, got $json")
            return null
        }

        // The try covers every nested deserialize call and the !! checks below, so any failure
        // lands in the catch and yields null.
        try {
            // enable is checked first so that a disabled spec skips the rest of the parsing. An
            // absent enable value cannot be negated, so it also ends in the catch and gives null.
            if (!context.deserialize<Boolean>(json["enable"], Boolean::class.java)) {
                Log.info("LayoutSpecification.enable was false, returning null")
                return null
            }

            // The arrays are read through array class literals because a plain class cannot carry
            // a List element type; they are turned into lists at the end.
            val articleLayouts = context.deserialize<Array<ItemLayout>?>(
                json["articleLayouts"],
                Array<ItemLayout>::class.java
            )
            val fragmentLayouts = context.deserialize<Array<FragmentLayout>?>(
                json["fragmentLayouts"],
                Array<FragmentLayout>::class.java
            )
            // This is the one field that may be absent; it is passed through as null without a
            // check.
            val ignoreArticles = context.deserialize<ExpressionTreeNode?>(
                json["ignoreArticles"],
                ExpressionTreeNode::class.java
            )
            val titleLayouts = context.deserialize<Array<ItemLayout>?>(
                json["titleLayouts"],
                Array<ItemLayout>::class.java
            )
            val bannerLayouts = context.deserialize<Array<ItemLayout>?>(
                json["bannerLayouts"],
                Array<ItemLayout>::class.java
            )
            val colors = context.deserialize<Array<LayoutColor>?>(
                json["colors"],
                Array<LayoutColor>::class.java
            )
            val fonts = context.deserialize<Array<FontFamily>?>(
                json["fonts"],
                Array<FontFamily>::class.java
            )
            // getParameterized builds the full HashMap<String, TextStyle> type so that Gson knows
            // the value type. A bare HashMap class would lose the generic arguments.
            val textStylesType = TypeToken.getParameterized(HashMap::class.java, String::class.java, TextStyle::class.java).type
            val textStyles = context.deserialize<HashMap<String, TextStyle>?>(
                json["textStyles"],
                textStylesType
            )
            // Nested types give a map from each key to an ArrayList of ConditionalDateFormat. The
            // JSON key is "conditionalDateFormats", while the field is named dateFormats.
            val dateFormatsType = TypeToken.getParameterized(HashMap::class.java, String::class.java, TypeToken.getParameterized(ArrayList::class.java, ConditionalDateFormat::class.java).type).type
            val dateFormats = context.deserialize<HashMap<String, ArrayList<ConditionalDateFormat>>?>(
                json["conditionalDateFormats"],
                dateFormatsType
            )
            val screenLayouts = context.deserialize<Array<ScreenLayout>?>(
                json["screenLayouts"],
                Array<ScreenLayout>::class.java
            )
            val bindings = context.deserialize<Array<ConditionalBindings>?>(
                json["bindings"],
                Array<ConditionalBindings>::class.java
            )
            val layoutModifiers = context.deserialize<LayoutModifiers?>(
                json["layoutModifiers"],
                LayoutModifiers::class.java
            )
            // templates is a list of maps, and each map links a name to a Template.
            val templatesType = TypeToken.getParameterized(ArrayList::class.java, TypeToken.getParameterized(HashMap::class.java, String::class.java, Template::class.java).type).type
            val templates = context.deserialize<ArrayList<Map<String, Template>>?>(
                json["templates"],
                templatesType
            )

            // enable is always true here because the false case returned earlier. Each !! throws
            // if its key was missing or null; for example, JSON without "fonts" makes the whole
            // result null through the catch.
            return LayoutSpecification(
                enable = true,
                articleLayouts = articleLayouts!!.toList(),
                fragmentLayouts = fragmentLayouts!!.toList(),
                ignoreArticles = ignoreArticles,
                titleLayouts = titleLayouts!!.toList(),
                bannerLayouts = bannerLayouts!!.toList(),
                colors = colors!!.toList(),
                fonts = fonts!!.toList(),
                textStyles = textStyles!!.toMap(),
                dateFormats = dateFormats!!,
                screenLayouts = screenLayouts!!.toList(),
                bindings = bindings!!.toList(),
                layoutModifiers = layoutModifiers!!,
                templates = templates!!.toList()
            )

        } catch (e: Exception) {
            // Both Gson parse errors and the NullPointerException from a failed !! reach here and
            // are logged before the null return.
            Log.warn("Caught an error parsing LayoutSpecification")
            Log.warn(e)
            return null
        }
    }
}
