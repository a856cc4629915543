package fi.selbenix.common.interfaces

/**
 * Work that can be stopped before it ends: a download, a network request, a cover fetch.
 */
interface Cancelable {
    val isCanceled: Boolean

    fun cancel()
}
