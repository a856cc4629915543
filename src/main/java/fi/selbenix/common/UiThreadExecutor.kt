/*
 * Runs commands by posting them to a Handler on the main looper.
 */
package fi.selbenix.common

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor

object UiThreadExecutor : Executor {

    /**
     * If creating the Handler throws, handler stays null and execute silently drops every command.
     */
    private val handler =
        try {
            Handler(Looper.getMainLooper())
        } catch (ignored: Exception) {
            null
        }

    override fun execute(command: Runnable) {
        handler?.post(command)
    }
}
