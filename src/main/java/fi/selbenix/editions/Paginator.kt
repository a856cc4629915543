/*
 * Hands out pages one after another through an asynchronous result callback.
 */
package fi.selbenix.editions

interface Paginator {
    fun next(callback: (Result<Page>) -> Unit)
}
