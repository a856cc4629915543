/*
 * Holds an RGBA color as four doubles and packs it into an Android color int.
 */
package fi.selbenix.common.appconfig.n3k

import android.os.Build

import com.google.gson.annotations.SerializedName

data class Color(
    @SerializedName("r") val red: Double,
    @SerializedName("g") val green: Double,
    @SerializedName("b") val blue: Double,
    @SerializedName("a") val alpha: Double,
) {
    /**
     * Components are expected in 0..1: from API 26 the float argb takes them as they are, and
     * otherwise each is scaled and truncated, e.g. 0.5 * 255 = 127.5 becomes 127.
     */
    fun getAsColorInt(): Int =
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            android.graphics.Color.argb(alpha.toFloat(), red.toFloat(), green.toFloat(), blue.toFloat())
        } else {
            // The float overload is unavailable before API 26, so scale components to 0..255
            android.graphics.Color.argb((alpha * 255).toInt(), (red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt())
        }
}
