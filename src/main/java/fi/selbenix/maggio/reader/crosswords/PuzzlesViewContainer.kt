/*
 * View group that reports layout changes and touch releases to its owner through two callbacks; it
 * does not lay out any children itself.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup

@SuppressLint("ViewConstructor")
class PuzzlesViewContainer(
    context: Context,
    private val onLayoutCallback: () -> Unit,
    private val onFocusReceived: () -> Unit
) : ViewGroup(context) {
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (changed) {
            onLayoutCallback()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_UP) {
            onFocusReceived()
        }

        // Returning false leaves the event unconsumed by this view.
        return false
    }
}
