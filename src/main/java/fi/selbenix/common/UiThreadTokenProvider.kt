/*
 * Wraps a TokenProvider so that token completions are delivered on the main thread through
 * UiThreadExecutor, while hasToken is read straight through.
 */
package fi.selbenix.common

import fi.selbenix.common.shared.TokenProvider

class UiThreadTokenProvider(private val tokenProvider: TokenProvider) : TokenProvider {

    override val hasToken: Boolean
        get() = tokenProvider.hasToken

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit
    ) {
        // The completion is handed to UiThreadExecutor even when the inner provider already
        // answers on the main thread.
        tokenProvider.token(reason, trigger) { token ->
            UiThreadExecutor.execute { completion.invoke(token) }
        }
    }
}
