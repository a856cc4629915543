/*
 * Fetches the SDK app configuration and reports whether the fetch succeeded. The constructor first
 * configures the URL provider for this app. It then builds one download object from the resulting
 * config URL, and every updateAppConfig call reuses that object.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.SdkConfig
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider

internal class AppConfigUpdater<T: SdkConfig>(
    context: Context,
    appId: String,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    appconfigStore: AppconfigStore<T>,
    preferences: SharedPreferences,
    networkStateProvider: NetworkStateProvider
) {

    private val appconfigDownload: AppconfigDownload<T>

    init {
        // Must run before appconfigUrl is read below, so the URL is built for this context and app
        // id.
        UrlProvider.configure(context, appId)
        appconfigDownload = AppconfigDownload(
            UrlProvider.appconfigUrl,
            downloadFactory,
            downloadQueue,
            appconfigStore,
            preferences,
            networkStateProvider
        )
    }

    fun updateAppConfig(callback: (Boolean) -> Unit) {
        // Only a FAILED result maps to false; any other download result counts as success.
        appconfigDownload.download { downloadResult ->
            callback(downloadResult != EtagDownload.Result.FAILED)
        }
    }
}
