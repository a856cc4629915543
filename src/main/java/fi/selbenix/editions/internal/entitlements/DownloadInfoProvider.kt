/*
 * Fetches an edition's download info from a per-edition JSON endpoint and wraps it in a Single,
 * getting a JWT from the TokenProvider when one is needed. Free editions are first requested
 * without a token; other editions first ask the token provider and then send the request with the
 * returned JWT. A token-related rejection (401, 403, or 400 without an Authorization header)
 * triggers one token request with a matching reason and a single retry, after which the error is
 * passed on. Network, parse and other failures are not retried.
 */
package fi.selbenix.editions.internal.entitlements

import android.net.Uri
import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.token
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.DownloadInfoException
import io.reactivex.Single
import java.net.URL
import java.util.UUID

internal class DownloadInfoProvider(
    private val url: URL,
    private val appdataNetworking: AppdataNetworking,
    private val tokenProvider: TokenProvider,
    variants: Array<String>
) : EditionsDownloadInfoProvider {
    /**
     * Sent as the accepted_variants query parameter; for example, variants a and b become "a,b".
     */
    private val variants: String = variants.joinToString(",")

    override fun downloadInfo(guid: String, isAvailableFree: Boolean): Single<DownloadInfo> =
        if (isAvailableFree) {
            fetchDownloadInfoWithJwt(
                guid,
                jwt = null,
                canTryToUpdateJwt = true
            )
        } else {
            // A guid that is not a UUID is logged and sent as a null uuid instead of failing the
            // request.
            val uuid = try {
                UUID.fromString(guid)
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }
            fetchDownloadInfoWithJwt(
                guid,
                TokenProvider.RequestReason.NoToken(uuid),
                canTryToUpdateJwt = true
            )
        }

    /**
     * Runs one request with the given JWT, or with no token when it is null, and turns
     * token-related errors into a token request; canTryToUpdateJwt limits this to one refresh per
     * chain.
     */
    private fun fetchDownloadInfoWithJwt(
        guid: String,
        jwt: String?,
        canTryToUpdateJwt: Boolean
    ): Single<DownloadInfo> = downloadInfo(guid, jwt)
        .onErrorResumeNext { error ->
            when (error) {
                is DownloadInfoException.EntitlementsExpired -> {
                    retryIfPossible(
                        canTryToUpdateJwt,
                        guid,
                        error,
                        TokenProvider.RequestReason.NoAccess
                    )
                }
                is DownloadInfoException.NoEntitlements -> {
                    val uuid = try {
                        UUID.fromString(guid)
                    } catch (e: Throwable) {
                        Log.warn(e)
                        null
                    }
                    retryIfPossible(
                        canTryToUpdateJwt,
                        guid,
                        error,
                        TokenProvider.RequestReason.NoEntitlements(uuid)
                    )
                }
                is DownloadInfoException.NoToken -> {
                    retryIfPossible(
                        canTryToUpdateJwt,
                        guid,
                        error,
                        TokenProvider.RequestReason.NoToken()
                    )
                }
                is DownloadInfoException.Network,
                is DownloadInfoException.InvalidEntitlements,
                is DownloadInfoException.Unknown -> Single.error(error)
                else -> Single.error(error)
            }
        }

    /**
     * The retry passes canTryToUpdateJwt = false, so a second token-related failure is emitted
     * rather than retried again.
     */
    private fun retryIfPossible(
        canTryToUpdateJwt: Boolean,
        guid: String,
        error: Throwable,
        reason: TokenProvider.RequestReason
    ): Single<DownloadInfo> = if (canTryToUpdateJwt) {
        fetchDownloadInfoWithJwt(guid, reason, canTryToUpdateJwt = false)
    } else {
        Single.error(error)
    }

    /**
     * Asks the token provider for a JWT for the given reason, then sends the request with it; a
     * result with no JWT ends in NoToken, which this chain does not retry.
     */
    private fun fetchDownloadInfoWithJwt(
        guid: String,
        requestReason: TokenProvider.RequestReason,
        canTryToUpdateJwt: Boolean
    ): Single<DownloadInfo> =
        tokenProvider.token(
            requestReason, TokenProvider.TokenRequestTrigger.EDITION_DOWNLOAD
        ).flatMap {
            it.component1()?.let { jwt ->
                fetchDownloadInfoWithJwt(guid, jwt, canTryToUpdateJwt)
            }
                ?: Single.error(DownloadInfoException.NoToken)
        }

    private fun downloadInfo(
        guid: String,
        jwt: String? = null
    ): Single<DownloadInfo> = Single.create {
        // appendPath adds "<guid>.json" as a single encoded segment after the base URL's path.
        val url = Uri.parse(url.toString())
            .buildUpon()
            .appendPath("$guid.json")
            .appendQueryParameter("accepted_variants", variants)
            .build()
        val request = appdataNetworking.downloadToMemory(URL(url.toString()))
        jwt?.let { request.setBearerToken(it) }
        request.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, t: Exception?) {
                val json = download.responseAsUTF8String
                // A missing body is reported as a network error whatever the status code is.
                if (json == null) {
                    it.onErrorIfNotDisposed(DownloadInfoException.Network)
                    return
                }
                // Integer division groups every 2xx status; for example, 204 / 100 = 2 goes to the
                // parser.
                if (download.httpStatusCode / 100 == 2) {
                    when (val result = DownloadInfoParser.parse(json)) {
                        is DownloadInfoParser.Result.Ok -> it.onSuccessIfNotDisposed(
                            result.downloadInfo
                        )
                        is DownloadInfoParser.Result.ParsingFailed -> it.onErrorIfNotDisposed(
                            DownloadInfoException.Unknown
                        )
                        is DownloadInfoParser.Result.InvalidEntitlement -> it.onErrorIfNotDisposed(
                            DownloadInfoException.InvalidEntitlements
                        )
                    }
                } else if (download.httpStatusCode == 401) {
                    it.onErrorIfNotDisposed(DownloadInfoException.EntitlementsExpired)
                } else if (download.httpStatusCode == 403) {
                    it.onErrorIfNotDisposed(DownloadInfoException.NoEntitlements)
                } else if (download.httpStatusCode == 400 &&
                    request.getRequestHeader("Authorization") == null
                ) {
                    // A 400 counts as a missing token only when the request carried no
                    // Authorization header; a 400 sent with a token falls through to Unknown.
                    it.onErrorIfNotDisposed(DownloadInfoException.NoToken)
                } else {
                    it.onErrorIfNotDisposed(DownloadInfoException.Unknown)
                }
            }
        })
        // Queued after the bearer token and listener are set, so the request carries both.
        appdataNetworking.queueDownload(request, true)
    }
}
