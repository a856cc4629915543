/*
 * An edit text for a single crossword box. It wraps the input connection so that key events from
 * the input method are seen first: delete on an already empty box asks the listener to go back,
 * and tab asks it to switch orientation.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import androidx.appcompat.widget.AppCompatEditText

@SuppressLint("ViewConstructor")
class PuzzleBoxTextView(
    context: Context,
    private val listener: PuzzleBoxTextViewListener
) : AppCompatEditText(context) {

    interface PuzzleBoxTextViewListener {

        fun goBack()

        fun switchOrientation()

    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): android.view.inputmethod.InputConnection {
        return InputConnection(super.onCreateInputConnection(outAttrs)!!, true)
    }

    inner class InputConnection(target: android.view.inputmethod.InputConnection, mutable: Boolean) : InputConnectionWrapper(target, mutable) {
        override fun sendKeyEvent(event: KeyEvent): Boolean {
            // Read before the key is applied, so that only a delete pressed on a box that was
            // already empty moves back, not the delete that clears its last character.
            val backKeyWillBeUsed = text.toString().isEmpty()

            val result = super.sendKeyEvent(event)

            if (event.action == KeyEvent.ACTION_DOWN) {
                when (event.keyCode) {
                    // Posted, so goBack runs after the current event has been handled.
                    KeyEvent.KEYCODE_DEL -> post {
                        if (backKeyWillBeUsed) {
                            listener.goBack()
                        }
                    }
                    KeyEvent.KEYCODE_TAB ->
                        listener.switchOrientation()
                }
            }

            return result
        }
    }

}
