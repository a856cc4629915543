package fi.selbenix.common.networking

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

import fi.selbenix.common.Log
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Tracks and notifies about state changes of the device's internet connection
 */
class NetworkStateProvider(private val context: Context, private var monitorConnectionState: Boolean = false) {

    private val connectivityBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                updateListener(it)
            }
        }
    }
    private val connectionListenerSubject = PublishSubject.create<Boolean>()
    private var isConnected: Boolean

    /**
     * Set this value to 'true' to get notified about changes of network connection state.
     * Enables or disables the monitoring of the connection state.
     * Defaults to false
     */
    var isMonitoringEnabled: Boolean = false
        set(value) {
            // Skipping unchanged values prevents registering the receiver twice or unregistering
            // one that was never registered, which throws.
            if (value == field) return
            field = value
            if (value) {
                Log.debug {"Monitoring internet connection state"}
                context.registerReceiver(connectivityBroadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            } else {
                Log.debug {"Stopping monitoring of internet connection state"}
                context.unregisterReceiver(connectivityBroadcastReceiver)
            }
        }
        get() = field

    /**
     * isConnected must be set before monitoring starts, because updateListener compares against it
     * to emit only changes.
     */
    init {
        isConnected = isInternetConnectionAvailable()
        isMonitoringEnabled = monitorConnectionState
    }

    private fun updateListener(intent: Intent): Unit {
        // A missing extra or false means connected; a loss is emitted every time it is reported,
        // but a regain is emitted only after a recorded loss.
        if (intent.extras?.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY) == true) {
            Log.debug {"Internet connection lost"};
            isConnected = false
            connectionListenerSubject.onNext(false)

        } else if (!isConnected) {
            Log.debug {"Regained internet connection"}
            isConnected = true
            connectionListenerSubject.onNext(true)
        }
    }

    /**
     * Stream of network connection state changes. This works only if 'isMonitoringEnabled' is enabled.
     * This will notify about change from true (connection available) to false and from false to true (connection regained)
     */
    val connectionListener: Observable<Boolean>
        get() = connectionListenerSubject

    /**
     * Returns true if the Internet connection is available
     */
    @SuppressLint("MissingPermission")
    fun isInternetConnectionAvailable(): Boolean {
        return NetworkStateProvider.isInternetConnectionAvailable(context)
    }

    /**
     * Returns true if WiFi is available
     */
    fun isWifiAvailable(): Boolean {
        val manager: WifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A networkId of -1 means WiFi is on but not associated with any network.
        return manager.isWifiEnabled && manager.connectionInfo.networkId != -1
    }

    companion object {

        /**
         * Returns true if the Internet connection is available, or if it cannot be determined
         */
        @SuppressLint("MissingPermission")
        fun isInternetConnectionAvailable(context: Context): Boolean {
            return try {
                val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // No active network counts as disconnected, while any thrown error becomes null
                // and so reports connected below.
                connectivityManager.activeNetworkInfo?.isConnectedOrConnecting ?: false
            } catch (e: Throwable) {
                Log.warn(e)
                // The Elvis after the try maps only this failure case to true; a successful false
                // lookup stays false.
                null
            } ?: true
        }
    }
}
