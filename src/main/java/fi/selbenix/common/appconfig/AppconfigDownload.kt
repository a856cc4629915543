/*
 * Fetches the appconfig through an etag-aware download and stores a successful body through
 * AppconfigStore. download first checks connectivity, then hands EtagDownload a delegate that
 * reads and writes the etag in SharedPreferences and receives the result. A success whose body is
 * missing or fails to parse becomes FAILED, and any FAILED outcome clears the stored etag before
 * the caller's completion runs.
 */
package fi.selbenix.common.appconfig

import android.content.SharedPreferences

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownload

import java.net.URL

/**
 * Downloads the appconfig using the stored etag and hands a successful response to the store.
 */
class AppconfigDownload<T : SdkConfig>(
    url: URL,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    private val appconfigStore: AppconfigStore<T>,
    private val preferences: SharedPreferences,
    private val networkStateProvider: NetworkStateProvider

) {

    private val download: EtagDownload = EtagDownload(
        downloadFactory.downloadToMemory(url),
        downloadQueue
    )

    fun download(completion: (EtagDownload.Result) -> Unit) {
        // With no connection the completion gets FAILED at once, and the stored etag is left
        // untouched.
        if (!networkStateProvider.isInternetConnectionAvailable()) {
            Log.debug { "Internet connection not available." }
            completion(EtagDownload.Result.FAILED)
            return
        }

        download.download(object : EtagDownload.Delegate {
            override var etag: String?
                get() = if (appconfigStore.appconfig != null) {
                    preferences.getString("richieappconfigetag", null)
                } else {
                    null
                }
                set(value) {
                    preferences.edit().putString("richieappconfigetag", value).apply()
                }

            override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                var newResult = result
                if (newResult == EtagDownload.Result.SUCCESS) {
                    val response = download.responseAsUTF8String
                    if (response == null || !appconfigStore.setAppConfig(response)) {
                        newResult = EtagDownload.Result.FAILED
                    }
                }

                // Clearing the etag after a failure keeps the next attempt from sending an etag
                // for content that was never stored.
                if (newResult == EtagDownload.Result.FAILED) {
                    preferences.edit().remove("richieappconfigetag").apply()
                }

                completion(newResult)
            }
        })
    }
}
