/*
 * Opens IssueReadingActivity through the helpers of IssueReadingActivityTest on a 400 by 700 dp
 * portrait mdpi screen. The tests check where the pager lays out items of different widths, which
 * stop point a drag ends on, and that a zoomed spread takes a drag for itself. Each test opens one
 * issue. tearDown pauses, stops and destroys that activity and resets the singletons, so the next
 * test starts over.
 */
package fi.selbenix.maggio.reader.view

import android.os.SystemClock
import android.view.MotionEvent
import fi.selbenix.editions.EditionsTestSupport
import fi.selbenix.maggio.reader.IssueReadingActivity
import fi.selbenix.maggio.reader.IssueReadingActivityTest.Companion.READER
import fi.selbenix.maggio.reader.IssueReadingActivityTest.Companion.SPREADS
import fi.selbenix.maggio.reader.IssueReadingActivityTest.Companion.currentSpreadView
import fi.selbenix.maggio.reader.IssueReadingActivityTest.Companion.idle
import fi.selbenix.maggio.reader.IssueReadingActivityTest.Companion.open
import fi.selbenix.maggio.reader.IssueReadingActivityTest.Companion.pager
import fi.selbenix.maggio.reader.IssueReadingActivityTest.Companion.readerEditions
import fi.selbenix.maggio.reader.IssueReadingActivityTest.Companion.swipe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.util.UUID

/**
 * The reader's pager with the project's PagesPagerAdapter, in what the reader's tests don't reach:
 * items of different widths, flings and a zoomed spread's own drags.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h700dp-port-mdpi")
class SpreadPagerTest {
    /**
     * Set by open(); every test must call open, as tearDown reads this.
     */
    private lateinit var controller: ActivityController<IssueReadingActivity>
    /**
     * Looked up from the current activity on every use, never cached.
     */
    private val pager get() = controller.get().pager()

    private fun open(id: UUID) {
        controller = open(readerEditions(), id)
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        EditionsTestSupport.resetSingletons()
    }

    @Test
    fun aSpreadOfTwoPagesIsTwoPagersWideInPortrait() {
        open(SPREADS)
        // The cover alone, then pages 2 and 3 side by side after the page margin.
        val views = pager.getExistingViews().sortedBy { it.left }
        // The cover is one pager wide, so the two-page spread starts one page margin after it and
        // is twice the pager's width.
        assertEquals(listOf(0, pager.width + pager.pageMargin), views.take(2).map { it.left })
        assertEquals(2 * pager.width, views[1].width)
    }

    @Test
    fun aQuickShortDragGoesToTheNextStopAndASlowOneBack() {
        open(READER)
        // A 150 px drag done in 50 ms is quick enough to move on to stop 1. The slower 100 px drag
        // that follows snaps back, leaving stop 1 at one pager width plus one margin.
        swipe(pager, -150, millis = 50)
        assertEquals(1, pager.currentStopPoint)
        swipe(pager, -100)
        assertEquals(1, pager.currentStopPoint)
        assertEquals(pager.width + pager.pageMargin, pager.scrollX)
    }

    @Test
    fun aZoomedSpreadKeepsTheDrag() {
        open(READER)
        val spreadView = controller.get().currentSpreadView()
        val t = SystemClock.uptimeMillis()
        // A double tap at the spread's centre zooms it. A 300 px swipe then stays with the zoomed
        // spread, and the pager remains on stop 0.
        spreadView.onDoubleTap(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, spreadView.width / 2f, spreadView.height / 2f, 0))
        idle()
        swipe(pager, -300)
        assertTrue(spreadView.isZoomed)
        assertEquals(0, pager.currentStopPoint)
    }
}
