/*
 * Reports connectivity changes to the client. Constructing the receiver registers it for the
 * connectivity broadcast, and each matching broadcast runs a blocking isOnline check whose result
 * goes to onConnectivityChanged. isOnline asks the connectivity service for the active network's
 * capabilities up to two times, waiting 500 ms between attempts. It returns true as soon as an
 * attempt finds the internet capability or a Wi-Fi, cellular, Ethernet or VPN transport.
 */
package com.elrifen.impl.connection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.configuration.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class ConnectivityListener(context: Context, private val elriFenClient: ElriFenClientImpl) :
    BroadcastReceiver(){
    companion object {
        private val connectivityLogger: Logger = Logger.getInstance("BC_CONNECTIVITYLISTENER")
        /**
         * A null context gives false at once. An exception while querying is logged and counted as
         * a failed attempt instead of ending the loop, so the worst case is two failures with one
         * 500 ms wait in between.
         */
        suspend fun isOnline(context: Context?): Boolean {
            val maximumPings = 2
            if (context == null)
                return false

            var pings = 0
            while (pings < maximumPings)  {
                try {
                    val connectivityManager =
                        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetwork = connectivityManager.activeNetwork
                    val capabilities =
                        connectivityManager.getNetworkCapabilities(activeNetwork)

                    // With no active network the capabilities are null, which also counts as a
                    // failed attempt.
                    capabilities?.let {
                        // Any single match is enough, so a Wi-Fi network without the internet
                        // capability still counts as online.
                        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        ) return true
                    }
                } catch (e: Exception) {
                    connectivityLogger.error("Error checking network connectivity", e)
                }

                pings++
                if (pings < maximumPings) {
                    connectivityLogger.info("Network connectivity not available, retrying...")
                    withContext(Dispatchers.IO) {
                        delay(500L)
                    }
                }
            }
            return false
        }
    }
    private val logger : Logger = Logger.getInstance("BC_CONNECTIVITYLISTENER")
    private val connectivityAction = "${ConnectivityManager.CONNECTIVITY_ACTION}"
    init {
        // Registration is a side effect of construction, so creating an instance is enough to
        // start receiving broadcasts.
        context.registerReceiver(this, IntentFilter(connectivityAction) )
    }
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == connectivityAction) {
            // runBlocking holds the thread that delivers the broadcast until the check ends, which
            // takes about half a second when both attempts fail.
            val isOnline = runBlocking { isOnline(context) }
            logger.info("Connectivity: $isOnline")
            elriFenClient.onConnectivityChanged(isOnline)
        }
    }
}
