/*
 * Keeps the puzzle input field to a single character and passes each change to a callback.
 */
package fi.selbenix.maggio.reader.crosswords

import android.text.Editable
import android.text.TextWatcher
import java.lang.ref.WeakReference
import androidx.appcompat.widget.AppCompatEditText

internal class PuzzleViewTextWatcher(
    edit: AppCompatEditText,
    private val textChangedCallback: (String) -> Unit
) :
    TextWatcher {

    private val editText = WeakReference<AppCompatEditText?>(edit)

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (editText.get()?.hasFocus() == false) {
            return
        }

        if (s == null) {
            return
        }

        if (s.length >= 2) {
            // Detached while rewriting, so the setText does not re-enter this method; the caret
            // goes after the kept character.
            editText.get()?.removeTextChangedListener(this)
            editText.get()?.setText(s.toString().substring(s.length - 1, s.length))
            editText.get()?.setSelection(1)
            editText.get()?.addTextChangedListener(this)
        }

        // Reads the field, not s, so the trimmed text is reported; a deletion reports an empty
        // string.
        textChangedCallback(editText.get()?.text.toString())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable?) {}
}
