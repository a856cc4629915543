/*
 * Decides when to flash the puzzle view as a hint to interact. Preferences stop the hints once the
 * user has interacted and count reminders across launches.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import fi.selbenix.common.utils.AndroidVersionUtils

class PuzzleViewHighlightCoordinator(private val view: PuzzleView, private val context: Context) {

    companion object {
        private const val USER_HAS_INTERACTED = "fi.selbenix.puzzles.user_has_interacted"
        private const val NUM_INTERACTIVE_REMINDERS = "fi.selbenix.puzzles.num_interactive_reminders"
        /**
         * Kept in the companion, so it is shared by every instance for the life of the process.
         */
        private var hintShownInSession = false
    }

    fun opportunityToHighlight() {
        val prefs =
            AndroidVersionUtils.legacyPreferences(context)
        if (!prefs.getBoolean(
                USER_HAS_INTERACTED,
                false
            )
        ) {
            val numRemindersShown = prefs.getInt(NUM_INTERACTIVE_REMINDERS, 0)
            // The counter grows at most once per process, and repeated calls in the same process
            // still flash. A stored 10 flashes once more and becomes 11, which ends the hints.
            if (numRemindersShown <= 10) {
                if (!hintShownInSession) {
                    prefs.edit().putInt(NUM_INTERACTIVE_REMINDERS, numRemindersShown + 1).apply()
                }
                hintShownInSession = true
                view.flash()
            }
        }
    }

    fun userHasInteractedWithPuzzles() {
        val prefs =
            AndroidVersionUtils.legacyPreferences(context)
        prefs.edit().putBoolean(USER_HAS_INTERACTED, true).apply()
    }
}
