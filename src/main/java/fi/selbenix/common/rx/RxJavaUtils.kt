/*
 * Installs a global RxJava handler for errors that can't reach a subscriber. An
 * UndeliverableException is unwrapped to its cause. IO and interrupt errors are dropped, and
 * null-pointer and illegal-argument errors go to the current thread's uncaught-exception handler
 * if it has one. Anything else is logged as a warning.
 */
@file:JvmName("RxJavaUtils")

package fi.selbenix.common.rx

import fi.selbenix.common.Log
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import java.io.IOException

fun setUndeliverableExceptionHandler() {
    try {
        // RxJavaPlugins throws IllegalStateException here when plugins are locked down, and the
        // catch below absorbs it.
        RxJavaPlugins.setErrorHandler { throwable ->
            val unwrappedThrowable = when (throwable) {
                is UndeliverableException -> throwable.cause
                else -> throwable
            }
            when (unwrappedThrowable) {
                is IOException -> {
                }
                is InterruptedException -> {
                }
                is NullPointerException -> {
                    Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(Thread.currentThread(), unwrappedThrowable)
                }
                is IllegalArgumentException -> {
                    Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(Thread.currentThread(), unwrappedThrowable)
                }
                else -> {
                    Log.warn(unwrappedThrowable)
                }
            }
        }
    } catch (e: Throwable) {
        // Failing to install the handler is ignored.
    }
}
