package fi.almenex.prebid_integration

import android.content.Context
import com.google.android.gms.ads.MobileAds
import org.prebid.mobile.Host
import org.prebid.mobile.PrebidMobile
import org.prebid.mobile.api.data.InitializationStatus

/**
 * PrebidEventManager is a singleton class that manages the lifecycle of the Prebid SDK,
 * including initialization, and communication with Flutter via Pigeon API.
 */
class PrebidEventManager private constructor() {
    /**
     * The Flutter API used to communicate events from native to Dart.
     */
    private var _eventApi: PrebidFlutterApi? = null

    /**
     * Indicates whether the Prebid SDK has been successfully initialized.
     */
    private var initialized: Boolean = false

    /**
     * Initializes the Prebid SDK with the provided account ID, server URL, and debug mode.
     * Once initialization is complete, the provided callback is invoked with the status result.
     *
     * @param context Application context.
     * @param accountID Prebid server account ID.
     * @param serverUrl Prebid Server Host.
     * @param isDebug Whether to enable SDK debug logs.
     * @param callback Callback invoked with a boolean indicating whether initialization succeeded.
     */
    fun initSdk(context: Context, accountID: String, serverUrl: String, isDebug: Boolean, callback: (Boolean) -> Unit) {
        // Repeat calls after a successful initialization report success without initializing
        // again.
        if (initialized) {
            callback(true)
            return
        }
        // Passes the Google Mobile Ads SDK version to Prebid.
        PrebidMobile.checkGoogleMobileAdsCompatibility(
            MobileAds.getVersion().toString()
        )
        // Accounting ID
        PrebidMobile.setPrebidServerAccountId(accountID)
        // Prebid Server Host
        PrebidMobile.setPrebidServerHost(Host.createCustomHost(serverUrl))
        // Debug
        PrebidMobile.setPbsDebug(isDebug)
        // Log Level
        PrebidMobile.setLogLevel(PrebidMobile.LogLevel.DEBUG)


        // Uses the application context so the SDK does not keep an Activity alive.
        PrebidMobile.initializeSdk(
            context.getApplicationContext(),
            PrebidInitListener(this, callback)
        )
    }

    /**
     * Sets up the Flutter-side communication API using Pigeon.
     *
     * @param eventApi An instance of [PrebidFlutterApi] to send events to Flutter.
     */
    fun setupEventApi(eventApi: PrebidFlutterApi) {
        _eventApi = eventApi
    }

    /**
     * Sends a size event to Flutter indicating the size of the Prebid ad banner.
     *
     * @param event The [SizeEvent] to send.
     */
    fun updateSize(event: SizeEvent) {
        // Events are dropped silently until setupEventApi runs, and the delivery result is
        // ignored.
        _eventApi?.sizeChanged(event) { }
    }

    companion object {
        private var instance: PrebidEventManager? = null

        /**
         * Receives the SDK's initialization status through [PrebidInitListener].
         */
        @JvmStatic
        fun onInitSdkStatus(eventManager: PrebidEventManager, callback: (Boolean) -> Unit, status: InitializationStatus) {
            when (status) {
                InitializationStatus.SUCCEEDED -> {
                    eventManager.initialized = true
                    callback(true)
                }
                // A warning is treated as a failure, so a later initSdk call will retry.
                InitializationStatus.SERVER_STATUS_WARNING -> {
                    eventManager.initialized = false
                    callback(false)
                }
                else -> {
                    eventManager.initialized = false
                    callback(false)
                }
            }
        }

        /**
         * Creates and initializes the singleton instance.
         */
        @Synchronized
        fun createInstance() {
            // Replaces any existing instance, which drops its event API and initialized flag.
            instance = PrebidEventManager()
        }

        /**
         * Returns the singleton instance, creating it if necessary.
         */
        @Synchronized
        fun getInstance(): PrebidEventManager {
            if (instance == null) {
                createInstance()
            }

            return instance!!
        }

        /**
         * Destroys the singleton instance. Should be called on plugin detachment.
         */
        @Synchronized
        fun destroyInstance() {
            // The next getInstance builds a fresh manager with no event API, so size events are
            // lost until an activity attaches again.
            instance = null
        }
    }
}
