/*
 * Small List helpers for merging maps and taking a bounded prefix.
 */
package fi.selbenix.common.extensions

/**
 * Null maps are skipped, and on duplicate keys the later map's value wins.
 */
fun <K, V> List<Map<K, V>?>.flatten(): Map<K, V> {
    val result = mutableMapOf<K, V>()
    forEach {
        it?.let { result.putAll(it) }
    }
    return result
}

/**
 * Returns a view rather than a copy. For example, prefix(5) on three items gives all three.
 */
fun <T> List<T>.prefix(toIndex: Int): List<T> {
    return if (toIndex < size) {
        this.subList(0, toIndex)
    } else {
        this.subList(0, size)
    }
}
