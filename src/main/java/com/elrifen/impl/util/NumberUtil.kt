/*
 * A string counts as not a number when it is null, blank or fails Double parsing.
 */
package com.elrifen.impl.util

internal object NumberUtil {
    fun isNaN(value: String?): Boolean {
        if (value.isNullOrBlank()) {
            return true
        }
        return try {
            value.toDouble()
            false
        } catch (e: NumberFormatException) {
            true
        }
    }
}
