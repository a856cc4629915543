package fi.selbenix.maggio.reader.crosswords

import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned

/**
 * Lets only letters and digits into a crossword box; every other typed character is dropped.
 */
class AlphaNumericInputFilter : InputFilter {

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        var allValid = true
        val kept = SpannableStringBuilder()
        for (i in start until end) {
            val c = source[i]
            // Letters and digits of any script pass, not only ASCII.
            if (Character.isLetterOrDigit(c)) {
                kept.append(c)
            } else {
                allValid = false
            }
        }
        // null keeps the source as it is
        return if (allValid) null else kept
    }
}
