package fi.selbenix.common.utils

/**
 * The value whose key equals the given one when case is ignored (HTTP header names).
 */
fun <V> Map<String, V>.getCaseInsensitive(key: String): V? {
    get(key)?.let { return it }
    // Reached only when the exact lookup fails. The first match in iteration order wins.
    for ((k, v) in this) {
        if (k.equals(key, ignoreCase = true)) return v
    }
    return null
}
