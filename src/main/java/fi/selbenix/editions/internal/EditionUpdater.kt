/*
 * Runs a data refresh on the main coroutine scope. The on-disk edition provider is refreshed
 * first, then the database list update is joined, and the callback runs only after both have
 * finished.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch

/**
 * Class which wraps all data updating functionality for the editions module
 */
internal class EditionUpdater(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider
) {

    fun updateEditions(callback: () -> Unit) {
        Scopes.main.launch {
            onDiskEditionsProvider.refresh()
            editionsDatabaseListProvider.update().join()
            callback.invoke()
        }
    }
}
