package fi.selbenix.common.ui

import android.app.Activity
import android.net.Uri
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.R
import java.net.URL
import androidx.browser.customtabs.CustomTabsIntent

object CustomTabLauncher {

    /**
     * Launch a web view that doesn't display outside the current app
     */
    fun openWebView(activity: Activity, url: URL) {
        // Setup toolbar colors
        val builder = CustomTabsIntent.Builder()
        builder.setToolbarColor(activity.resources.getColor(R.color.richieCommonCustomTabToolbarColor))
        builder.setSecondaryToolbarColor(activity.resources.getColor(R.color.richieCommonCustomTabSecondaryToolbarColor))
        builder.setShowTitle(true)
        // Toolbar colours are set first because the intent is built from the builder's current
        // state.
        val customTabsIntent = builder.build()
        val uri = Uri.parse(url.toString())

        // Attempt to use custom tab for in app browser
        try {
            customTabsIntent.launchUrl(activity, uri)
        } catch (e: Exception) {
            // if the first step fails, we have a backup: launch any third party browser
            CommonIntentLauncher.openUrl(url.toString(), activity)
        }
    }
}
