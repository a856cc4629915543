/*
 * Parses a mode string into EpaperAdPlacementMode and falls back to PREPLACED on null or unknown
 * input.
 */
@file:JvmName("EpaperAdPlacementModeKt")

package fi.selbenix.editions.internal.ads

import fi.selbenix.common.Log
import java.util.Locale

internal fun getEpaperAdPlacementMode(modeString: String?): EpaperAdPlacementMode {
    if (modeString != null) {
        try {
            // Locale.ROOT keeps the casing independent of the device locale, so "dynamic" maps to
            // DYNAMIC.
            return EpaperAdPlacementMode.valueOf(modeString.uppercase(Locale.ROOT))
        } catch (e: Exception) {
            Log.info("Unsupported ad placement mode $modeString")
        }
    }
    return EpaperAdPlacementMode.PREPLACED
}
