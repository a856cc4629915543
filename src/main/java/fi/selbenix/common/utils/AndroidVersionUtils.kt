/*
 * Puts each framework call whose API changed between Android releases behind one function, so
 * callers never branch on the API level themselves. The functions that check Build.VERSION.SDK_INT
 * use the newer API when the device has it and the deprecated one otherwise, which is what the
 * file-wide deprecation suppression covers.
 */
@file:Suppress("DEPRECATION")

package fi.selbenix.common.utils

import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.Display

/**
 * Framework calls whose form depends on the API level, behind one call each.
 */
object AndroidVersionUtils {
    /**
     * Null when the display service is missing or is not a DisplayManager, or when the default
     * display cannot be found.
     */
    @JvmStatic
    fun display(context: Context): Display? =
        (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
            ?.getDisplay(Display.DEFAULT_DISPLAY)

    /**
     * The app's default shared preferences.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun legacyPreferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    @JvmStatic
    fun packageInfo(context: Context): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Flags 0 on both branches, so both ask for the same basic package information.
            context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }

    @JvmStatic
    fun mainLooperHandler(): Handler = Handler(Looper.getMainLooper())

    /**
     * A thread without a Looper gets a handler on the main looper, so work posted through it runs
     * on the main thread instead of the constructor failing.
     */
    @JvmStatic
    fun currentLooperHandler(): Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    @JvmStatic
    fun isInternetConnectionAvailable(connectivityManager: ConnectivityManager): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // No active network or unknown capabilities give null, and null == true is false, so
            // the answer is then "not available".
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } else {
            @Suppress("DEPRECATION")
            connectivityManager.activeNetworkInfo?.isConnected == true
        }

    /**
     * FLAG_IMMUTABLE exists only from API 23; below that 0 adds no flag when OR-ed into
     * PendingIntent flags.
     */
    @JvmStatic
    fun immutableFlag(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
}
