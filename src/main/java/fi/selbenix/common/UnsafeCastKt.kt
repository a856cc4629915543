/*
 * Unchecked generic casts: because T is erased, a wrong type isn't caught here but surfaces as a
 * ClassCastException where the result is used. safeUncheckedCast passes null through.
 */
@file:JvmName("UnsafeCastKt")

package fi.selbenix.common

@Suppress("NOTHING_TO_INLINE")
inline fun <T> Any.unsafeCast(): T {
    @Suppress("UNCHECKED_CAST")
    return this as T
}

@Suppress("NOTHING_TO_INLINE")
inline fun <T> Any?.safeUncheckedCast(): T? {
    return if (this == null) {
        null
    } else {
        @Suppress("UNCHECKED_CAST")
        this as T
    }
}
