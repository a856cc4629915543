/*
 * Exposes edition lookups and per-tag counts from the database list provider through callbacks.
 * Each callback is invoked from a coroutine on the main scope. Paged edition queries return the
 * provider's Paginator directly, without launching anything.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.Paginator
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch
import java.util.Date
import java.util.UUID

internal class EditionProviderImpl(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider
) : EditionProvider {
    override fun edition(id: UUID, callback: (Edition?) -> Unit) {
        Scopes.main.launch {
            callback(editionsDatabaseListProvider.edition(id))
        }
    }

    override fun editionCounts(productTags: List<String>?, callback: (Map<String, Map<String, Int>>) -> Unit) {
        // Uses launchWithOuterScope rather than plain launch. The productTags argument, which may
        // be null, is passed through unchanged.
        Scopes.main.launchWithOuterScope {
            callback(editionsDatabaseListProvider.editionCounts(productTags))
        }
    }

    override fun editions(
        productTags: List<String>?,
        startDate: Date?,
        endDate: Date?,
        pageSize: Int?
    ): Paginator =
        editionsDatabaseListProvider.editions(productTags, startDate, endDate, pageSize)
}
