/*
 * Nullable-string helpers for URL encoding, blank checks and length-bounded prefixes and suffixes.
 */
@file:JvmName("StringKt")

package fi.selbenix.common.extensions

import android.net.Uri

/**
 * Characters in the list are kept as they are, and all others are percent-encoded.
 */
fun String?.encodeUrlQueryAllowed(): String? = Uri.encode(this, "!\$&\\'()*+,-./0123456789:;=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz~")

/**
 * Runs block only for non-blank text and then returns the receiver. Null or blank input yields
 * null and block does not run.
 */
inline fun String?.ifNotNullOrBlank(block: String.() -> Unit): String? {
    if (this == null) {
        return null
    } else {
        if (isBlank()) {
            return null
        }
        this.block()
        return this
    }
}

/**
 * A count above the length returns the whole string, so "abc".prefix(5) is "abc". A negative count
 * throws.
 */
fun String.prefix(charCount: Int) = if (charCount <= length) substring(0, charCount) else this

/**
 * For example, "abcd".suffix(2) takes indices 2 to 4, giving "cd".
 */
fun String.suffix(charCount: Int) = if (charCount <= length) substring(length - charCount, length) else this

fun String?.ifNotNullOrBlank(): String? {
    if (this == null) {
        return null
    } else {
        if (isBlank()) {
            return null
        }
        return this
    }
}
