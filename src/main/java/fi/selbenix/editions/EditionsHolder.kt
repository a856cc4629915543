package fi.selbenix.editions

import android.app.Application
import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Log
import fi.selbenix.common.shared.TokenProvider

/**
 * Use this to create an [Editions]-instance.
 * You can obtain the [Editions]-instance by calling the `create`-method and then accessing the [instance]-property.
 *
 * The [Editions]-instance depends on the app context.
 */
object EditionsHolder {

    /**
     * Null until one of the create overloads runs; only code in this module can set it.
     */
    var instance: Editions? = null
        internal set

    /**
     * Create only one [Editions] instance.
     * You can obtain this [Editions] instance through the [instance] property.
     */
    fun create(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        application: Application,
        configuration: EditionsConfiguration = EditionsConfiguration(1.0f)
    ) {
        // A second call is ignored with a warning, so the first instance and its arguments stay in
        // effect; calling again with a different appId or configuration has no effect.
        instance?.let {
            Log.warn { "Editions has already been initialized." }
            return
        }

        instance = Editions(appId, tokenProvider, analyticsListener, application, configuration)
    }

    /**
     * Create only one [Editions] instance.
     * You can obtain this [Editions] instance through the [instance] property.
     */
    fun create(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        context: Context,
        adManager: AdManager,
        configuration: EditionsConfiguration = EditionsConfiguration(1.0f)
    ) {
        instance?.let {
            Log.warn { "Editions has already been initialized." }
            return
        }

        // Same one-instance rule as the Application overload; this variant takes an explicit
        // AdManager and a plain Context.
        instance = Editions(appId, tokenProvider, analyticsListener, context, adManager, configuration)
    }
}
