/*
 * Pairs a dark-mode and a light-mode color and picks one from the context's theme, with light used
 * when no context is given. Instances travel through Parcelable, writing dark then light and
 * reading them back in the same order.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

import fi.selbenix.common.utils.isDarkModeEnabled

/**
 * Account for color differences in dark mode
 */

data class ColorGroup(val dark: Int, val light: Int) : Parcelable {

    constructor(color: Int) : this(color, color)

    fun colorForCurrentTheme(context: Context?): Int {
        return if (context == null) {
            light
        } else {
            if (context.isDarkModeEnabled()) {
                dark
            } else {
                light
            }
        }
    }

    override fun describeContents() = 0

    /**
     * The write order must match the read order in Creator.createFromParcel, or dark and light
     * swap.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(dark)
        parcel.writeInt(light)
    }

    class Creator : Parcelable.Creator<ColorGroup> {
        override fun createFromParcel(parcel: Parcel): ColorGroup {
            return ColorGroup(
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<ColorGroup?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * Foreground is white in dark mode and black in light mode; background is the reverse.
         */
        val defaultForeground = ColorGroup(Color.WHITE, Color.BLACK)
        val defaultBackground = ColorGroup(Color.BLACK, Color.WHITE)
        val transparent = ColorGroup(Color.TRANSPARENT)
        @JvmField val CREATOR: Parcelable.Creator<ColorGroup> = Creator()
    }
}
