/*
 * Holds the process-wide executors that CoroutineContexts wraps: the UI executor, two
 * single-thread queues, an unbounded cached pool and a ten-thread pool.
 */
package fi.selbenix.common

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object ExecutorPool {
    val uiExecutor: Executor = UiThreadExecutor
    val cpuExecutor: Executor = Executors.newSingleThreadExecutor()
    val cpuPoolExecutor: Executor = Executors.newCachedThreadPool()
    val fsExecutor: Executor = Executors.newSingleThreadExecutor()
    val networkCpuPool: Executor = Executors.newFixedThreadPool(10)
}
