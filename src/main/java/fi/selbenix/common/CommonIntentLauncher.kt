/*
 * Opens URLs in a custom tab when possible and falls back to an external browser. One shared
 * CustomTabsSession is kept. openUrl reuses it when connected; otherwise it binds the custom tabs
 * service and parks the URL and context until onCustomTabsServiceConnected opens them. Both entry
 * points first pass the URL through the optional analytics decorator. openUrlInExternalBrowser
 * always calls openUrl back with allowExternalBrowserFallback = false, which ends the bouncing
 * between the two.
 */
package fi.selbenix.common

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import fi.selbenix.common.analytics.UrlAnalyticsDecorator
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder

object CommonIntentLauncher {
    /**
     * Holds the session from the bound service. It is null until connected and null again after a
     * disconnect, which makes the next openUrl bind anew.
     */
    private var session: CustomTabsSession? = null
    /**
     * Only one URL and context wait for the connection, so a second openUrl before it arrives
     * replaces both.
     */
    private var pendingUrl: Uri? = null

    private var context: Context? = null

    private val connection: CustomTabsServiceConnection = object : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(componentName: ComponentName, customTabsClient: CustomTabsClient) {
            // Asks the browser to start up early, before the first launch.
            customTabsClient.warmup(0)
            // If the browser returns no session, the callback stops here and the parked URL is not
            // opened.
            session = customTabsClient.newSession(CustomTabsCallback()) ?: return
            val url = pendingUrl
            val context = context
            if (url != null && context != null) {
                openUrlWithSession(session!!, context, url, true)
            }
            // Clears the parked URL and context after the attempt, so this object no longer
            // references the caller's context.
            pendingUrl = null
            this@CommonIntentLauncher.context = null
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Clearing the session sends the next openUrl through bindCustomTabServiceAndOpenUrl
            // again.
            session = null
        }
    }

    @JvmStatic
    @JvmOverloads
    fun openUrl(url: String, context: Context, allowExternalBrowserFallback: Boolean = true) {
        // With no decorator set, or a null result from it, the raw URL is used.
        val finalUrl: String = UrlAnalyticsDecoratorHolder.decorator()?.decorateUrl(url) ?: url
        val parsed = Uri.parse(finalUrl)

        session?.let {
            // This return leaves openUrl itself, so no bind happens while a session exists.
            return openUrlWithSession(it, context, parsed, allowExternalBrowserFallback)
        }

        bindCustomTabServiceAndOpenUrl(context, parsed, allowExternalBrowserFallback)
    }

    private fun bindCustomTabServiceAndOpenUrl(context: Context, uri: Uri, allowExternalBrowserFallback: Boolean) {
        // A null package means no installed browser offers custom tabs.
        val packageName = CustomTabsClient.getPackageName(context, null)

        if (packageName == null) {
            Log.warn { "Custom tabs are not available" }
            openUrlInExternalBrowserIfAllowed(uri, context, allowExternalBrowserFallback)
            return
        }

        // Set before binding because the connection callback reads both fields.
        pendingUrl = uri
        this.context = context
        CustomTabsClient.bindCustomTabsService(context, packageName, connection)
    }

    private fun openUrlInExternalBrowserIfAllowed(uri: Uri, context: Context, allowExternalBrowserFallback: Boolean) {
        if (allowExternalBrowserFallback) {
            openUrlInExternalBrowser(uri.toString(), context)
        } else {
            Log.warn { "Not allowing fallback to external browser as that would cause an infinite loop" }
        }
    }

    /**
     * 0 means no tint was configured, so the browser's default toolbar color is kept. It is set
     * through configureCommonIntentLauncher.
     */
    private var customTabsTintColor: Int = 0

    private fun openUrlWithSession(session: CustomTabsSession, context: Context, uri: Uri, allowExternalBrowserFallback: Boolean) {
        val builder = CustomTabsIntent.Builder(session)
        if (customTabsTintColor != 0) {
            builder.setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(customTabsTintColor)
                    .build()
            )
        }
        val customTabsIntent = builder.build()
        try {
            customTabsIntent.launchUrl(context, uri)
        } catch (e: Exception) {
            // If the custom tab can't be launched, fall back to the user's default browser when allowed
            openUrlInExternalBrowserIfAllowed(uri, context, allowExternalBrowserFallback)
        }
    }

    fun configureCommonIntentLauncher(customTabsTintColor: Int) {
        this.customTabsTintColor = customTabsTintColor
    }

    @JvmStatic
    fun launchIntent(intent: Intent, context: Context) {
        // Every Throwable from startActivity is logged and dropped, so callers get no failure
        // signal.
        try {
            context.startActivity(intent)
        } catch (e: Throwable) {
            Log.warn(e)
        }
    }


    @JvmStatic
    fun openUrlInExternalBrowser(url: String, context: Context) {
        // The fallbacks below pass the undecorated url to openUrl, which decorates it itself, so
        // decoration happens once per attempt.
        val finalUrl: String = UrlAnalyticsDecoratorHolder.decorator()?.decorateUrl(url) ?: url
        val uri = Uri.parse(finalUrl)
        val intentToOpenUrl = Intent(Intent.ACTION_VIEW, uri)

        val packageManager = context.packageManager
        // Resolving a bare https view intent finds the default browser. Pinning the real intent to
        // that package keeps other apps registered for the link from taking it.
        val browserApp: ActivityInfo? = packageManager
            .resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://")), PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo
        browserApp?.packageName?.let {
            intentToOpenUrl.setPackage(it)
        }

        try {
            Log.debug { "Trying with default browser" }
            context.startActivity(intentToOpenUrl)
        } catch (e: ActivityNotFoundException) {
            // Try without default browser
            intentToOpenUrl.setPackage(null)
            Log.debug { "Fallback to default handler" }
            // Resolving without a package shows which app would take the URL if it were unpinned.
            val activityToUse =
                packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, uri), PackageManager.MATCH_DEFAULT_ONLY)
            // Opening it that way would send the link back into this app, so a custom tab is tried
            // with fallback disabled.
            if (activityToUse?.activityInfo?.packageName == context.packageName) {
                Log.debug { "The URL would be opened by this app, trying custom tab instead" }
                openUrl(url, context, allowExternalBrowserFallback = false)
            } else {
                Log.warn { "No handler found for intent, uri: $uri" }
            }
        } catch (e: Exception) {
            Log.debug { "Fallback to custom tab" }
            // Any other launch failure also goes to a custom tab with fallback off.
            openUrl(url, context, allowExternalBrowserFallback = false)
        }
    }
}
