/*
 * Maps configured alignment names to Android text layout settings: a Layout alignment, a
 * justification mode and a TextSide.
 */
package fi.selbenix.common.appconfig.n3k

import android.os.Build
import android.text.Layout

import com.google.gson.annotations.SerializedName

enum class TextAlignment {
    @SerializedName("left")
    LEFT,

    @SerializedName("center")
    CENTER,

    @SerializedName("right")
    RIGHT,

    @SerializedName("justified") // Not supported on API < 26
    JUSTIFIED;

    /**
     * Only JUSTIFIED on API 26 or newer gets inter-word justification; every other case, including
     * JUSTIFIED on older devices, returns JUSTIFICATION_MODE_NONE.
     */
    fun getJustificationMode(): Int {
        return if (Build.VERSION.SDK_INT >= 26) {
            when (this) {
                JUSTIFIED -> Layout.JUSTIFICATION_MODE_INTER_WORD
                else /* LEFT, CENTER, RIGHT */ -> Layout.JUSTIFICATION_MODE_NONE
            }
        } else {
            Layout.JUSTIFICATION_MODE_NONE
        }
    }

    fun getLayoutAlignment(): Layout.Alignment {
        return when (this) {
            LEFT -> Layout.Alignment.ALIGN_NORMAL
            CENTER -> Layout.Alignment.ALIGN_CENTER
            RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
            // Justified text starts from the normal edge; the stretching itself comes from
            // getJustificationMode.
            JUSTIFIED -> Layout.Alignment.ALIGN_NORMAL
        }
    }

    fun getSide(): TextSide {
        return when (this) {
            LEFT -> TextSide.LEFT
            CENTER, JUSTIFIED -> TextSide.CENTER
            RIGHT -> TextSide.RIGHT
        }
    }
}
