/*
 * Thin wrappers that forward unchanged to the kotlinx.coroutines functions launch, runBlocking and
 * withContext. withExecutorContext suspends the caller while the block runs on a dispatcher built
 * from the given Executor.
 */
package fi.selbenix.common.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext

fun CoroutineScope.launchWithOuterScope(block: suspend CoroutineScope.() -> Unit): Job {
    return launch(block = block)
}

fun <T> runBlockingWithOuterScope(block: suspend CoroutineScope.() -> T): T {
    return runBlocking(block = block)
}

/**
 * Each call wraps the executor in a new dispatcher. The block's result or exception passes
 * straight back to the caller.
 */
suspend fun <T> withExecutorContext(executor: Executor, block: suspend CoroutineScope.() -> T): T {
    return withContext(executor.asCoroutineDispatcher(), block)
}

suspend fun <T> withOuterScopeContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T {
    return withContext(context, block)
}
