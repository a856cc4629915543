/*
 * Picks screenName, or location when screenName is missing, not a string or empty, and strips one
 * leading slash, so "/home" gives "home".
 */
package com.elrifen.impl.util

internal object ScreenUtil {
    fun getScreenNameFromProperties(properties: Map<String, Any?>): String? {
        val screenName = properties["screenName"] as? String
        val location = properties["location"] as? String
        return (if (screenName?.isEmpty() != false) location else screenName)
            ?.let { if (it.startsWith("/")) it.substring(1) else it }
    }
}
