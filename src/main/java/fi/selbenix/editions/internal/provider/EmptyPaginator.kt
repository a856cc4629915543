package fi.selbenix.editions.internal.provider

import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator

/**
 * Paginator that returns an empty list of editions.
 */
class EmptyPaginator : Paginator {
    override fun next(callback: (Result<Page>) -> Unit) {
        // Reports no further pages (false) with an empty list, in one synchronous callback.
        callback(Result.success(Page(false, listOf())))
    }
}
