/*
 * Holds app and device identity set by configure and builds the app config endpoint from it, under
 * path config/v1 with four query parameters. configure must run before appconfigUrl is first read,
 * because unset lateinit fields throw UninitializedPropertyAccessException. The lazy value is
 * computed once, so a later configure call leaves it unchanged.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.net.Uri

import fi.selbenix.common.R
import fi.selbenix.common.utils.AndroidVersionUtils

import java.net.URL

object UrlProvider {
    private lateinit var appIdentifier: String
    private lateinit var versionCode: String
    private lateinit var clientVersion: String
    private lateinit var deviceType: String

    fun configure(context: Context, appId: String) {
        appIdentifier = appId
        AndroidVersionUtils.packageInfo(context).let {
            versionCode = it.versionCode.toString()
            clientVersion = it.versionName
        }
        deviceType = context.getString(R.string.richiecommon_device_type)
    }

    val appconfigUrl: URL by lazy {
        // When the TEST_RUNNER_SERVER_URL system property is set, it replaces the default base
        // address.
        Uri.parse(System.getProperty("TEST_RUNNER_SERVER_URL") ?: "https://appdata.vendor.example/").buildUpon()
            .appendPath("config")
            .appendPath("v1")
            .appendQueryParameter("bundle_identifier", appIdentifier)
            .appendQueryParameter("client_version", clientVersion)
            .appendQueryParameter("build_version", versionCode)
            .appendQueryParameter("device_type", deviceType)
            .build()
            .let { URL(it.toString()) }
    }
}
