/*
 * Contract for getting an edition's download info as a Single.
 */
package fi.selbenix.editions.internal.entitlements

import io.reactivex.Single

internal interface EditionsDownloadInfoProvider {

    fun downloadInfo(guid: String, isAvailableFree: Boolean): Single<DownloadInfo>
}
