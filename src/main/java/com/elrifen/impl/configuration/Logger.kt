package com.elrifen.impl.configuration

import android.util.Log

/**
 * Tagged logger of the client. Info lines are written only in debug mode (see
 * [ElriFenConfiguration.isDebugMode]); errors are always written.
 */
class Logger private constructor(private val tag: String) {

    companion object {
        /**
         * Volatile, so a change made on one thread is seen at once by loggers on other threads.
         */
        @Volatile
        var debugMode: Boolean = false

        private val loggers = HashMap<String, Logger>()

        /**
         * One logger per tag. Synchronized because the HashMap is shared across threads.
         */
        @Synchronized
        fun getInstance(tag: String): Logger = loggers.getOrPut(tag) { Logger(tag) }
    }

    fun info(message: String) {
        if (debugMode) Log.i(tag, message)
    }

    fun error(message: String) {
        Log.e(tag, message)
    }

    fun error(message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }
}
