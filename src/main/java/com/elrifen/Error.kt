/*
 * Closed set of failure kinds; the message-bearing cases carry detail text, while the data objects
 * are singletons with no payload.
 */
package com.elrifen

sealed class Error {

    data class UnsupportedAndroidAPI(val message: String): Error()
    data object NoNetworkConnectionError: Error()
    data object NotEnabled: Error()
    data object AlreadyEnabled: Error()
    data class InvalidParameters(val message: String): Error()
    data class InteractionRetrievalError(val message: String): Error()
    data class InternalError(val message: String): Error()
}
