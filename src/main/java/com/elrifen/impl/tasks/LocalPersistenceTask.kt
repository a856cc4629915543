package com.elrifen.impl.tasks

import android.content.Context
import com.elrifen.impl.CacheImpl
import com.elrifen.impl.CommitLogImpl
import com.elrifen.impl.configuration.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LocalPersistenceTask {
    private val logger = Logger.getInstance("BC_CLIENT")
    private var deadline: Long = 0
    internal var job: Job? = null

    // saving keeps going until this long after the last scheduled update
    private val updateDelayMillis: Long = 60000
    // interval between two consecutive saves
    private val retryDelayMillis: Long = 5000

    private suspend fun savePeriodically(
        context: Context,
        commitLog: CommitLogImpl,
        requestLog: CommitLogImpl,
        cache: CacheImpl,
    ) {
        // Each call to schedulePersistenceUpdate pushes the deadline forward, so one running loop
        // covers repeated updates; the last save happens at most 5 seconds after the deadline
        // passes.
        while (System.currentTimeMillis() < deadline) {
            try {
                // The wait comes before the save, so the first save happens 5 seconds after
                // scheduling, never at once.
                delay(retryDelayMillis)
                save(context, commitLog, requestLog, cache)
            } catch (e: Exception) {
                logger.error("Unable to save local data.", e)
                // A failed save ends the loop; the job is cleared below, so a later schedule call
                // starts a new one.
                break
            }
        }
        // Clearing job lets the next schedule call launch a fresh loop once this one ends by
        // deadline.
        job = null
    }

    internal fun save(context: Context, commitLog: CommitLogImpl, requestLog: CommitLogImpl, cache: CacheImpl) {
        commitLog.save(context, "bc_commitlog_v2")
        requestLog.save(context, "bc_requestlog_v2")
        cache.save(context, "bc_cache")
    }

    /**
     * Schedules periodic persistence of the commit log, request log and cache.
     */
    @Synchronized
    fun schedulePersistenceUpdate(scope: CoroutineScope, context: Context, commitLog: CommitLogImpl, requestLog: CommitLogImpl, cache: CacheImpl) {
        // With a 60000 ms delay, scheduling at time T keeps saving until T + 60000.
        deadline = System.currentTimeMillis() + updateDelayMillis
        // The method is synchronized, so two concurrent calls cannot both launch a loop.
        if (job == null) {
            job = scope.launch {
                savePeriodically(context, commitLog, requestLog, cache)
            }
        }
    }
}
