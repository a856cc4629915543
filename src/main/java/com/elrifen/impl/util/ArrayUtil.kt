/*
 * Turns loosely typed values into collections: a list passes through as is and anything else is
 * wrapped. A map yields its keys as strings.
 */
package com.elrifen.impl.util

internal object ArrayUtil {
    fun ensureArray(obj: Any?): Collection<Any?> {
        return if (isArray(obj)) {
            obj as List<Any?>
        } else {
            // Null lands here too, giving a list that holds one null.
            listOf(obj)
        }
    }

    fun getPropertiesFromObject(obj: Any?): Collection<String> {
        return when (obj) {
            is Map<*, *> -> obj.keys.map { it.toString() }
            else -> emptyList()
        }
    }

    fun isArray(obj: Any?): Boolean {
        return obj is List<*>
    }
}
