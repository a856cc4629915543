/*
 * Runs a block and returns null instead of throwing on any Throwable, logging it unless turned
 * off. A null result can't tell failure from a block that returned null.
 */
@file:JvmName("UtilFunctionsKt")

package fi.selbenix.common

inline fun <T> tryCatch(logErrors: Boolean = true, block: () -> T?): T? {
    return try {
        block.invoke()
    } catch (t: Throwable) {
        if (logErrors) Log.warn(t)
        null
    }
}
