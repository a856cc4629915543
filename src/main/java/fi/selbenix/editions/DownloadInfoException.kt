/*
 * Sealed hierarchy of six singleton failures, so a when over DownloadInfoException can match every
 * case exhaustively without an else branch.
 */
package fi.selbenix.editions

sealed class DownloadInfoException : Exception() {
    object NoToken : DownloadInfoException()
    object NoEntitlements : DownloadInfoException()
    object InvalidEntitlements : DownloadInfoException()
    object EntitlementsExpired : DownloadInfoException()
    object Network : DownloadInfoException()
    object Unknown : DownloadInfoException()
}
