/*
 * Wraps a Context so that strings and resources resolve in a chosen locale. When no locale is
 * passed, it falls back to the given Context.
 */
package fi.selbenix.editions.internal.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import fi.selbenix.common.Log
import java.util.Locale

@SuppressLint("AppBundleLocaleChanges")
class LocaleContext(context: Context, locale: Locale?) {
    val locale: Locale
    private val context: Context

    init {
        if (locale != null) {
            // The new Configuration sets only the locale, which createConfigurationContext applies
            // on top of the base context's configuration.
            val config = Configuration()
            config.setLocale(locale)
            this.context = context.createConfigurationContext(config)
            this.locale = locale
        } else {
            Log.debug(
                "Operating system too old or no locale given, using Context that was " +
                        "used for configuration."
            )
            this.context = context
            // Locale.ROOT only labels the fallback; lookups still follow the base context's own
            // locale.
            this.locale = Locale.ROOT
        }
    }

    val resources: Resources
        get() = context.resources

    fun getString(resourceId: Int): String {
        return context.getString(resourceId)
    }

    fun getString(resourceId: Int, vararg formatArgs: Any?): String {
        return context.getString(resourceId, *formatArgs)
    }
}
