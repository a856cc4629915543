/*
 * Closes the catalog database, updates each organization database that exists, then reopens the
 * catalog database. The close and reopen run on the main immediate dispatcher, and the update work
 * runs on fsWriteContext. One OrganizationDatabaseUpdater is launched per organization and all are
 * joined before the reopen. If opening throws IllegalStateException, the whole cycle runs once
 * more with allowRetry false, so there are at most two passes before it logs and gives up.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.withOuterScopeContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal class CatalogDatabaseUpdater
internal constructor(private val organizationURLs: Map<String, String>,
                     private val requestFactory: UrlAsyncFactory,
                     private val catalogDatabase: CatalogDatabase) {

    suspend fun update(allowRetry: Boolean = true): Unit = withOuterScopeContext(fsWriteContext) {
        val mainImmediate = Dispatchers.Main.immediate
        withOuterScopeContext(mainImmediate) {
            // The close must come before any updater is launched, and the reopen only after every
            // updater has joined.
            catalogDatabase.close()
        }

        updateOrganizationDatabases(this)

        try {
            withOuterScopeContext(mainImmediate) {
                catalogDatabase.open()
            }
        } catch (ex: IllegalStateException) {
            Log.error(ex)

            if (allowRetry) {
                Log.debug { "Opening databases failed, updating and trying again" }
                update(allowRetry = false)
            } else {
                Log.error { "Opening databases failed, giving up" }
            }
        }
    }

    private suspend fun updateOrganizationDatabases(scope: CoroutineScope) {
        // Keys for which getOrganizationDB returns null are skipped, so those URLs are never
        // fetched.
        organizationURLs.mapNotNull { (key, str) ->
            catalogDatabase.getOrganizationDB(key)?.let { OrganizationDatabaseUpdater(str, requestFactory, it) }
        }.map { updater ->
            Log.info("updating ${updater.url}....")
            // The updaters are launched in the scope passed in from update, and joinAll suspends
            // until each one finishes.
            scope.launch { updater.update() }
        }.joinAll()
    }
}
