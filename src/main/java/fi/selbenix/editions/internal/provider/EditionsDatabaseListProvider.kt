/*
 * Answers edition queries from a local catalogue database and refreshes that database from one
 * issue-list URL per organization. Queries and refreshes share one Mutex, which is also handed to
 * CatalogDatabase, so a query waits while a refresh holds it. update runs at most one refresh at a
 * time and, once the refresh finishes, emits on updateFlow so collectors can query again.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.Edition
import fi.selbenix.editions.Paginator
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class EditionsDatabaseListProvider constructor(
    catalogsDatabasePath: String,
    editionsIssueListUrlTemplate: String,
    editionOrgs: List<String>,
    downloadQueue: IUrlDownloadQueue
) {
    private val mutex: Mutex = Mutex()
    /**
     * With no replay or buffer, emit suspends until every current collector takes the value, and a
     * value emitted with no collectors is lost.
     */
    private val mutableUpdateFlow: MutableSharedFlow<Unit> = MutableSharedFlow<Unit>()
    /**
     * Non-null only while a refresh runs; concurrent update calls return this same job.
     */
    private var catalogUpdateJob: Job? = null

    private val catalogDatabase: CatalogDatabase = CatalogDatabase(editionOrgs, catalogsDatabasePath, mutex)
        .apply {
            // A failure to open is only logged, so the provider is still constructed.
            try {
                open()
            } catch (error: Throwable) {
                Log.warn(error)
            }
        }

    /**
     * Each organization maps to the template with "{{org}}" replaced by its name.
     */
    private val catalogDatabaseUpdater: CatalogDatabaseUpdater = CatalogDatabaseUpdater(
        editionOrgs
            .associateWith { editionsIssueListUrlTemplate.replace("{{org}}", it) },
        UrlAsyncFactory(downloadQueue),
        catalogDatabase
    )

    suspend fun edition(id: UUID): Edition? = withContext(CoroutineContexts.fs) {
        mutex.withLock {
            catalogDatabase.edition(id)
        }
    }

    suspend fun editionCounts(productTags: List<String>?) =
        withContext(CoroutineContexts.fs) {
            mutex.withLock {
                catalogDatabase.editionCounts(productTags)
            }
        }

    /**
     * Unlike the other queries, this call neither takes the mutex nor switches to the fs context
     * here; it returns the Paginator directly.
     */
    fun editions(
        productTags: List<String>?,
        startDate: Date?,
        endDate: Date?,
        pageSize: Int?
    ): Paginator = catalogDatabase.editions(productTags, startDate, endDate, pageSize)

    suspend fun products() = withContext(CoroutineContexts.fs) {
        mutex.withLock {
            catalogDatabase.products()
        }
    }

    val updateFlow: SharedFlow<Unit> = mutableUpdateFlow
        .asSharedFlow()

    suspend fun update(): Job = withOuterScopeContext(fsWriteContext) {
        catalogUpdateJob ?: launchWithOuterScope {
            try {
                mutex.withLock {
                    catalogDatabaseUpdater.update()
                    // Emitting in a child coroutine lets withLock return without waiting on slow
                    // collectors.
                    launch {
                        mutableUpdateFlow
                            .emit(Unit)
                    }
                }
            } finally {
                // Cleared even when the refresh throws, so the next call starts a fresh job.
                catalogUpdateJob = null
            }
        }.also { catalogUpdateJob = it }
    }
}
