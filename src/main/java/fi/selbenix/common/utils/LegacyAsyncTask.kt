/*
 * Runs work on an executor and hands its result to a callback on the main thread. Both void
 * overloads route through asyncTask with a callback that ignores the result. Calls that give no
 * executor share one single-thread executor, so their tasks run one at a time in submission order.
 */
package fi.selbenix.common.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * What AsyncTask did: work on a background executor, then its result handed to a callback on the
 * main thread.
 */
object LegacyAsyncTask {
    private val defaultExecutor: Executor = Executors.newSingleThreadExecutor()

    @JvmStatic
    @JvmOverloads
    fun <T> asyncTask(
        background: () -> T?,
        onPostExecute: (T?) -> Unit,
        executor: Executor = defaultExecutor
    ) {
        // Bound to the main looper, so the calling thread needs no Looper of its own.
        val mainHandler = Handler(Looper.getMainLooper())
        executor.execute {
            val result = background()
            // onPostExecute runs only when background returns normally.
            mainHandler.post { onPostExecute(result) }
        }
    }

    @JvmStatic
    fun voidAsyncTask(background: () -> Unit, onPostExecute: () -> Unit, executor: Executor) {
        asyncTask(background, { onPostExecute() }, executor)
    }

    @JvmStatic
    fun voidAsyncTask(background: () -> Unit, executor: Executor) {
        asyncTask(background, {}, executor)
    }
}
