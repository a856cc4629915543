package fi.selbenix.maggio.reader.view

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The reader's pager: items of different widths side by side, snapping to the adapter's stops.
 * Items: 0 is one pager wide, 1 two pagers wide (with a stop on each half), 2 one pager wide.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class SpreadPagerTest {
    private val margin = 20
    private lateinit var pager: SpreadPager
    private val finished = mutableListOf<Int>()
    private var childScrolls = false

    private inner class Adapter : PagerAdapter() {
        override fun getPageCount() = 3
        override fun getPageStopCount() = 4
        override fun getPageStopPointOffset(pageStopPoint: Int): Int {
            val w = pager.clientWidth
            return intArrayOf(0, w + margin, 2 * w + margin, 3 * w + 2 * margin)[pageStopPoint]
        }
        override fun getPageWidth(index: Int) = pager.clientWidth * (if (index == 1) 2 else 1)
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = object : View(container.context) {
                override fun canScrollHorizontally(direction: Int) = childScrolls
            }
            view.tag = position
            // Like the reader's spread views, items take the touches the pager leaves them.
            view.isClickable = true
            container.addView(view)
            return view
        }
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
        override fun isViewFromObject(view: View, `object`: Any) = view === `object`
    }

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        pager = SpreadPager(activity)
        pager.id = View.generateViewId()
        pager.pageMargin = margin
        pager.setAdapter(Adapter())
        pager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(pager: ViewPager, position: Int, positionOffsetPixels: Int) {}
            override fun onPageSelected(pager: ViewPager, position: Int) {}
            override fun onPageScrollStateChanged(pager: ViewPager, state: Int) {}
            override fun onSizeChanged(pager: ViewPager, width: Int, height: Int) {}
            override fun onScrollingFinished(pager: ViewPager, stopPoint: Int) {
                finished.add(stopPoint)
            }
        })
        activity.setContentView(pager, FrameLayout.LayoutParams(400, 800))
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** A slow horizontal drag by dx pixels (negative: towards the next stop). */
    private fun drag(dx: Int, millis: Long = 2000) {
        val t = SystemClock.uptimeMillis()
        val y = 400f
        val x0 = 200f
        fun ev(action: Int, x: Float, at: Long) = MotionEvent.obtain(t, at, action, x, y, 0)
        pager.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, x0, t))
        for (i in 1..10) {
            pager.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, x0 + dx * i / 10f, t + millis * i / 10))
        }
        pager.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, x0 + dx, t + millis))
        idle()
    }

    private fun viewOf(position: Int) = pager.getExistingViews().first { it.tag == position }

    @Test
    fun itemsOfDifferentWidthsAreLaidOutSideBySide() {
        assertEquals(0, viewOf(0).left)
        assertEquals(400 + margin, viewOf(1).left)
        assertEquals(800, viewOf(1).width)
    }

    @Test
    fun dragSettlesAtTheNearerStopAndReportsIt() {
        drag(-300)
        assertEquals(1, pager.currentStopPoint)
        assertEquals(400 + margin, pager.scrollX)
        assertEquals(listOf(1), finished)

        // Less than half way to the next stop: back to where it was, and the stop is reported.
        drag(-100)
        assertEquals(1, pager.currentStopPoint)
        assertEquals(400 + margin, pager.scrollX)

        // The second half of the wide item is a stop of its own.
        drag(-300)
        assertEquals(2, pager.currentStopPoint)
        assertEquals(800 + margin, pager.scrollX)
        // Item 2 exists while its neighbour is the centre item.
        assertTrue(pager.getExistingViews().any { it.tag == 2 })
    }

    @Test
    fun flingGoesToTheNextStopButNoFurther() {
        drag(-150, millis = 50)
        assertEquals(1, pager.currentStopPoint)
    }

    @Test
    fun childThatScrollsItselfKeepsTheDrag() {
        childScrolls = true
        drag(-300)
        assertEquals(0, pager.currentStopPoint)
        assertEquals(0, pager.scrollX)
    }

    @Test
    fun jumpToStopMovesWithoutReportingAFinishedScroll() {
        pager.currentStopPoint = 3
        idle()
        assertEquals(3 * 400 + 2 * margin, pager.scrollX)
        assertTrue(finished.isEmpty())
        assertTrue(pager.getExistingViews().any { it.tag == 2 })
    }
}
