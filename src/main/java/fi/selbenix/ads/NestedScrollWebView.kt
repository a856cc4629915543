/*
 * A WebView that acts as a nested scrolling child for vertical drags and publishes whether
 * horizontal scrolling should be allowed. Each touch event is copied and shifted by the vertical
 * distance the nested scrolling parent has moved the view, then handed to WebView's own handling.
 * On each move the parent gets the first claim on the drag through pre-scroll, and afterwards it
 * receives the leftover distance. The NestedScrollingChildHelper holds the nested-scroll state,
 * and the dispatch and start/stop overrides forward to it. A gesture begins with ACTION_DOWN,
 * which resets the offset and starts the nested scroll that ACTION_UP or ACTION_CANCEL stops.
 */
package fi.selbenix.ads

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.core.view.NestedScrollingChildHelper
import state.MutableValue
import state.ValueFactory

internal open class NestedScrollWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(
    context, attrs, defStyleAttr
), HorizontalScrollObserver {
    /**
     * Starts true, becomes false on ACTION_DOWN, and returns to true on ACTION_UP, ACTION_CANCEL
     * or an overscroll.
     */
    override val allowHorizontalScroll: MutableValue<Boolean> = ValueFactory.create(true)

    /**
     * The raw y of the previous event, adjusted for parent shifts, used to compute each move's dy.
     */
    private var lastY = 0
    private val childHelper = NestedScrollingChildHelper(this)
    /**
     * The total vertical shift the parent has applied since ACTION_DOWN, added to every copied
     * event so WebView sees consistent coordinates.
     */
    private var nestedOffsetY = 0
    /**
     * Output arrays reused across moves for the helper, where index 1 holds the vertical consumed
     * distance and the vertical window offset.
     */
    private val scrollConsumed = IntArray(2)
    private val scrollOffset = IntArray(2)

    /**
     * childHelper is declared above, so it already exists when this setter forwards to it.
     */
    init {
        isNestedScrollingEnabled = true
    }

    override fun dispatchNestedFling(
        velocityX: Float,
        velocityY: Float,
        consumed: Boolean
    ): Boolean {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed)
    }

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY)
    }

    override fun dispatchNestedPreScroll(
        dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?
    ): Boolean {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)
    }

    override fun dispatchNestedScroll(
        dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int,
        offsetInWindow: IntArray?
    ): Boolean {
        return childHelper.dispatchNestedScroll(
            dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
            offsetInWindow
        )
    }

    override fun hasNestedScrollingParent(): Boolean {
        return childHelper.hasNestedScrollingParent()
    }

    override fun isNestedScrollingEnabled(): Boolean {
        return childHelper.isNestedScrollingEnabled
    }

    public override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        // Reaching an edge of the content re-enables horizontal scrolling even while the finger is
        // still down.
        allowHorizontalScroll.value = true
    }

    // Works on a copy of the event shifted by the offset consumed by the nested scrolling parent.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.actionMasked
        // Resets the offset before the copy below is shifted, so a new gesture starts unshifted.
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0
        }
        val copiedMotionEvent = MotionEvent.obtain(ev)
        // y is read before the shift, so lastY tracks raw event coordinates.
        val y = copiedMotionEvent.y.toInt()
        copiedMotionEvent.offsetLocation(0f, nestedOffsetY.toFloat())

        return when (action) {
            MotionEvent.ACTION_DOWN -> {
                // Blocks horizontal scrolling for the length of the gesture.
                allowHorizontalScroll.value = false
                val result = super.onTouchEvent(copiedMotionEvent)
                lastY = y
                startNestedScroll(View.SCROLL_AXIS_VERTICAL)
                result
            }

            MotionEvent.ACTION_MOVE -> {
                // A positive dy means the finger moved up, so lastY 100 and y 90 give a dy of 10.
                var dy = lastY - y
                lastY = y

                // The parent may consume part of dy and move this view. If it consumes 4 and
                // shifts the view by -4, dy drops to 6, lastY becomes 94 and the event is moved
                // back by 4.
                if (dispatchNestedPreScroll(0, dy, scrollConsumed, scrollOffset)) {
                    dy -= scrollConsumed[1]
                    lastY = y - scrollOffset[1]
                    copiedMotionEvent.offsetLocation(0f, -scrollOffset[1].toFloat())
                    nestedOffsetY += scrollOffset[1]
                }
                val result = super.onTouchEvent(copiedMotionEvent)
                // Offers the remaining dy to the parent as unconsumed, and any further window
                // shift updates the event, the running offset and lastY.
                if (dispatchNestedScroll(
                        0,
                        scrollOffset[1],
                        0,
                        dy,
                        scrollOffset
                    )
                ) {
                    copiedMotionEvent.offsetLocation(0f, scrollOffset[1].toFloat())
                    nestedOffsetY += scrollOffset[1]
                    lastY -= scrollOffset[1]
                }
                result
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                allowHorizontalScroll.value = true
                val result = super.onTouchEvent(copiedMotionEvent)
                // Stops the nested scroll only after WebView has handled the final event.
                stopNestedScroll()
                result
            }

            else -> super.onTouchEvent(copiedMotionEvent)
        }
    }

    /**
     * The enabled flag is stored only in the helper, and the getter above reads it back.
     */
    override fun setNestedScrollingEnabled(enabled: Boolean) {
        childHelper.isNestedScrollingEnabled = enabled
    }

    override fun startNestedScroll(axes: Int): Boolean {
        return childHelper.startNestedScroll(axes)
    }

    override fun stopNestedScroll() {
        childHelper.stopNestedScroll()
    }

}
