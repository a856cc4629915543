/*
 * Builds the list-shaped replies and errors sent over the Pigeon channels.
 */
package fi.almenex.native_webview

import android.util.Log

internal fun createConnectionError(channelName: String): FlutterError {
    return FlutterError(
        "channel-error", "Unable to establish connection on channel: '$channelName'.", ""
    )
}

/** Wraps an exception as a [code, message, details] list. */
internal fun wrapError(exception: Throwable): List<Any?> {
    // A FlutterError keeps its own fields; any other throwable reports its class name, text, cause
    // and stack trace.
    if (exception is FlutterError) {
        return listOf(
            exception.code,
            exception.message,
            exception.details
        )
    } else {
        return listOf(
            exception.javaClass.simpleName,
            exception.toString(),
            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
        )
    }
}

internal fun wrapResult(result: Any?): List<Any?> {
    // A success is a one-element list, unlike the three-element error lists.
    return listOf(result)
}
