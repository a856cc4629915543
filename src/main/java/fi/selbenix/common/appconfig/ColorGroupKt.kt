/*
 * Converts appconfig color strings without a leading hash into the #RRGGBB or #AARRGGBB form
 * Color.parseColor accepts.
 */
@file:JvmName("ColorGroupKt")

package fi.selbenix.common.appconfig

import com.google.gson.JsonObject

import fi.selbenix.common.Log

fun getColorString(colorString: String) = when (colorString.length) {
    6 -> "#" + colorString
    // Alpha moves from the end to the front: "FF000080" becomes "#80FF0000".
    8 -> {
        val length = colorString.length
        val alpha = colorString.subSequence(length - 2, length)
        val hex = colorString.subSequence(0, length - 2)

        "#$alpha$hex"
    }
    else -> {
        // Any other length, including a string that already starts with a hash, falls back to
        // black.
        Log.warn("color not supported = $colorString")
        "#000000" // Default black
    }
}

fun getColorString(key: String, jsonObject: JsonObject) = getColorString(jsonObject.get(key).asString)
