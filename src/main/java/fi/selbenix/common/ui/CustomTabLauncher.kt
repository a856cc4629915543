package fi.selbenix.common.ui

import android.app.Activity
import android.net.Uri
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.R
import java.net.URL
import r.d_2

object CustomTabLauncher {

    /**
     * Launch a web view that doesn't display outside the current app
     */
    fun openWebView(activity: Activity, url: URL) {
        // Setup toolbar colors
        val builder = d_2.d_3()
        builder.i(activity.resources.getColor(R.color.richieCommonCustomTabToolbarColor))
        builder.d(activity.resources.getColor(R.color.richieCommonCustomTabSecondaryToolbarColor))
        builder.h(true)
        // Toolbar colours are set first because the intent is built from the builder's current
        // state.
        val customTabsIntent = builder.a()
        val uri = Uri.parse(url.toString())

        // Attempt to use custom tab for in app browser
        try {
            customTabsIntent.a(activity, uri)
        } catch (e: Exception) {
            // if the first step fails, we have a backup: launch any third party browser
            CommonIntentLauncher.openUrl(url.toString(), activity)
        }
    }
}
