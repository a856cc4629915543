/*
 * Exposes ExecutorPool's executors as coroutine dispatchers. cpu and fs run one task at a time,
 * cpuPool grows on demand and network is capped at ten threads.
 */
package fi.selbenix.common

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

object CoroutineContexts {
    val cpu: CoroutineDispatcher = ExecutorPool.cpuExecutor.asCoroutineDispatcher()
    val cpuPool: CoroutineDispatcher = ExecutorPool.cpuPoolExecutor.asCoroutineDispatcher()
    val fs: CoroutineDispatcher = ExecutorPool.fsExecutor.asCoroutineDispatcher()
    val network: CoroutineDispatcher = ExecutorPool.networkCpuPool.asCoroutineDispatcher()
}
