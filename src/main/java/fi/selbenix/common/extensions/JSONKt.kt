/*
 * JSON helpers that return null instead of partial or empty results.
 */
package fi.selbenix.common.extensions

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.nonEmptyString(key: String): String? {
    // A missing key yields the empty default, so absent and blank values both map to null.
    val value = optString(key, "")
    return if (value.isBlank()) {
        null
    } else {
        value
    }
}

inline fun <reified T> JSONArray.toList(): List<T>? {
    val res = mutableListOf<T>()
    for (i in 0 until length()) {
        // One element that is not a T makes the whole result null.
        val element = get(i) as? T ?: return null
        res.add(element)
    }

    return res
}
