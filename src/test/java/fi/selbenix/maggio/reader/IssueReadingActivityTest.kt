/*
 * Tests IssueReadingActivity as it is opened through Editions. setUp serves the reader test data
 * and creates ready Editions whose listener collects analytics events. open() downloads the
 * edition if needed and builds the activity from the open intent. The tests then act through touch
 * events, clicks, the drawer and the main looper. They check the current page, the pager's stop
 * point, the last page stored in legacy preferences, and the events sent. The companion holds the
 * helpers that IssueModelTest also uses. The last test drives RuleEngine directly with its own
 * operations, without the activity.
 */
package fi.selbenix.maggio.reader

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import androidx.drawerlayout.widget.DrawerLayout
import fi.selbenix.ads.AdView
import fi.selbenix.common.Orientation
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsTestSupport
import fi.selbenix.editions.EditionsTestSupport.await
import fi.selbenix.editions.EditionsTestSupport.download
import fi.selbenix.editions.EditionsTestSupport.openIntent
import fi.selbenix.maggio.R
import fi.selbenix.maggio.reader.crosswords.PuzzleBoxTextView
import fi.selbenix.maggio.reader.crosswords.PuzzleView
import fi.selbenix.maggio.reader.crosswords.PuzzleViewModel
import fi.selbenix.maggio.reader.fragments.PagesFragment
import fi.selbenix.maggio.reader.model.Issue
import fi.selbenix.maggio.reader.model.Page
import fi.selbenix.maggio.reader.rendering.Operation
import fi.selbenix.maggio.reader.rendering.RuleEngine
import fi.selbenix.maggio.reader.view.SpreadPager
import fi.selbenix.maggio.reader.view.SpreadView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Random
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The reader opened as the start opens it: an edition of src/test/resources/backend-reader
 * downloaded and processed through Editions from the backend stand-in, then the intent of opening
 * it. The paged edition: Front (a link), an ad page, News, Puzzle (a crossword).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h700dp-port-mdpi")
class IssueReadingActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Where the reader stores the last page, under the key "lastPageIndex.<edition id>".
     */
    private val prefs get() = AndroidVersionUtils.legacyPreferences(app)
    /**
     * Filled by the listener given in setUp, in the order the events arrive.
     */
    private val events = mutableListOf<AnalyticsEvent>()
    private lateinit var editions: Editions
    /**
     * Kept so tearDown can take down an activity that is still open. close() sets it back to null.
     */
    private var controller: ActivityController<IssueReadingActivity>? = null

    @Before
    fun setUp() {
        editions = readerEditions(object : fi.selbenix.editions.AnalyticsListener {
            override fun onAnalyticsEvent(event: AnalyticsEvent) {
                events += event
            }
        })
    }

    @After
    fun tearDown() {
        // Safe calls skip the teardown when the test never opened the activity or has already
        // closed it.
        controller?.pause()?.stop()?.destroy()
        EditionsTestSupport.resetSingletons()
    }

    private fun open(page: Int = 0, id: UUID = READER): IssueReadingActivity {
        // The companion's open, which downloads the edition first if it is not downloaded yet.
        controller = open(editions, id, page)
        return controller!!.get()
    }

    private fun close() {
        controller!!.pause().stop().destroy()
        controller = null
        // Runs the tasks posted while the activity was torn down, before the test checks
        // preferences or events.
        idle()
    }

    /** The page views sent to the app, as "gesture page". */
    private fun navigations() = events.filter { it.name == AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE }
        .map { "${it.parameters["Gesture"]} ${it.parameters["IssuePageNumber"]}" }

    /** Runs the drawer's slide animation, which is otherwise driven by drawing. */
    private fun settle(drawer: DrawerLayout) {
        // 40 rounds of 50 ms move the clock by two seconds. computeScroll is called each round to
        // advance the drawer's scroller.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            drawer.computeScroll()
        }
        idle()
    }

    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Both events share a down time, and the up comes 50 ms later at the same point, which
        // makes a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    @Test
    fun finishesWithTheCallersMessageWhenItCannotShowTheIssue() {
        // No presentation has this identifier, so the activity cannot find its issue.
        val unknown = Intent(app, IssueReadingActivity::class.java)
            .putExtra("MaggioReaderIssuePresentationIdentifier", "no-such-presentation")
            .putExtra("errorMessage", "The edition could not be opened")
        // An activity that finishes in onCreate goes straight to onDestroy.
        val activity = Robolectric.buildActivity(IssueReadingActivity::class.java, unknown).create().get()
        assertTrue(activity.isFinishing)
        assertEquals("The edition could not be opened", ShadowToast.getTextOfLatestToast())

        // A restored instance is not supported: it closes instead of showing a stale issue.
        assertTrue(download(editions, READER))
        // Passing a Bundle to create makes this a restored instance, even though the intent itself
        // is valid.
        val restored = Robolectric.buildActivity(IssueReadingActivity::class.java, openIntent(editions, READER)).create(Bundle()).get()
        assertTrue(restored.isFinishing)
    }

    @Test
    fun opensAtTheStoredPageAndPagesForward() {
        // Page 2 is the second content page, News, after the ad page.
        val activity = open(page = 2)
        // currentPage is indexInIssue, which counts the ad page: Front 0, ad 1, News 2, Puzzle 3.
        assertEquals(2, activity.currentPage())

        // A negative dx drags to the left, which moves on to Puzzle at index 3.
        swipe(activity.pager(), -300)
        assertEquals(3, activity.currentPage())

        // The page read last is stored for the next opening (the pager's state is saved on the way).
        controller!!.pause().saveInstanceState(Bundle())
        close()
        // Puzzle is at indexInIssue 3 but is expected to be stored as 2. The ad page has no
        // content page index, so the stored value counts content pages from 0.
        assertEquals(2, prefs.getInt("lastPageIndex.$READER", -1))
        // In events, IssuePageNumber is indexInIssue plus one: Puzzle at index 3 is reported as 4.
        // The message shows the recorded navigations if the check fails.
        assertTrue(navigations().toString(), "leftswipe 4" in navigations())
    }

    @Test
    fun rotatingShowsTheSameSpreadWithTwoPagesAtOnce() {
        val activity = open(id = SPREADS)
        val pager = activity.pager()
        // Portrait: one page per stop.
        swipe(pager, -300)
        swipe(pager, -300)
        // In portrait there is one page per stop, so two swipes reach stop 2, which is Three.
        assertEquals(2, activity.currentPage())
        assertEquals(2, pager.currentStopPoint)

        // "+land" adds the landscape qualifier to the current ones. The same pager and activity
        // are checked afterwards, so they are expected to outlive the rotation.
        RuntimeEnvironment.setQualifiers("+land")
        controller!!.configurationChange(Configuration(app.resources.configuration))
        idle()
        assertFalse(activity.isFinishing)
        // Landscape: after the cover alone, pages 2 and 3 are the second spread.
        assertEquals(1, pager.currentStopPoint)
        // Traced: in landscape the spreads are [Cover] and then [Two, Three], so Three at portrait
        // stop 2 falls into the spread at index 1.
        assertEquals(1, activity.currentSpreadView().spread.indexInIssue)
        assertEquals(2, activity.currentSpreadView().pageViews.size)
        assertTrue(events.any { it.name == AnalyticsEventId.EVENT_DID_ROTATE_TO_ORIENTATION })
    }

    @Test
    fun doubleTapZoomsInAndBackOut() {
        val activity = open()
        val spreadView = activity.currentSpreadView()
        val t = SystemClock.uptimeMillis()
        // An ACTION_UP at the center of the spread, handed straight to onDoubleTap rather than
        // through touch dispatch.
        val center = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, spreadView.width / 2f, spreadView.height / 2f, 0)

        val pageView = spreadView.leftPageView
        // Kept to compare against after zooming back out.
        val unzoomedImageSize = pageView.imageSize
        assertTrue(spreadView.onDoubleTap(center))
        idle()
        assertTrue(spreadView.isZoomed)
        assertTrue(spreadView.currentZoom > 1f)
        // While zoomed the page is rendered at its high-resolution size.
        assertEquals(pageView.page.maximumZoomedRenderSizeForOrientation(pageView.pageOrientation), pageView.imageSize)

        assertTrue(spreadView.onDoubleTap(center))
        idle()
        assertFalse(spreadView.isZoomed)
        assertEquals(1f, spreadView.currentZoom, 0.001f)
        assertEquals(unzoomedImageSize, pageView.imageSize)
    }

    @Test
    fun thumbnailOpensItsPage() {
        val activity = open()
        activity.findViewById<View>(R.id.show_thumbnail_grid_button).performClick()
        idle()
        val grid = activity.findViewById<GridView>(R.id.thumbnail_grid_view)
        // The grid has four items, one per page, and the ad page is included, unlike in the
        // contents list.
        assertEquals(4, grid.adapter.count)

        // Position 3 is Puzzle, the fourth page.
        grid.performItemClick(null, 3, 3)
        idle()
        // The grid closes on the page, which the pager shows.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertEquals(3, activity.currentPage())
        assertEquals(3, activity.pager().currentStopPoint)
    }

    @Test
    fun tocEntryOpensTheFirstPageOfItsArticle() {
        val activity = open()
        activity.findViewById<View>(R.id.show_thumbnail_grid_button).performClick()
        idle()
        // Not idled here, because settle runs both the looper and the drawer's movement.
        activity.findViewById<View>(R.id.thumbnail_grid_toc_button).performClick()
        val drawer = activity.findViewById<DrawerLayout>(R.id.maggioReaderIssueReadingActivityDrawerLayout)
        val toc = activity.findViewById<ListView>(R.id.maggioReaderIssueTocListView)
        settle(drawer)
        assertTrue(drawer.isDrawerOpen(toc))

        // The ad page is not in the contents: the second entry is News, page 2.
        toc.performItemClick(null, 1, 1)
        settle(drawer)
        // The second contents entry lands on indexInIssue 2, because the ad page at index 1 has no
        // entry.
        assertEquals(2, activity.currentPage())
        assertFalse(drawer.isDrawerOpen(toc))
    }

    @Test
    fun linkTapAsksToOpenItsUrl() {
        val activity = open()
        val page = activity.currentSpreadView().leftPageView
        // The link covers the upper half of the page.
        tap(activity.pager(), page.left + page.width / 2f, page.top + page.height / 4f)
        assertEquals(listOf("https://example.com/front"),
            events.filter { it.name == AnalyticsEventId.EVENT_DID_OPEN_LINK }.map { it.parameters["URL"] })
        // The link is also expected to start a VIEW intent for its URL, read here from the
        // application's shadow.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/front", started.dataString)
    }

    @Test
    fun adPageShowsItsAdView() {
        val activity = open()
        swipe(activity.pager(), -300)
        assertEquals(1, activity.currentPage())
        // Exactly one AdView is expected in the ad page's spread. The wait lasts until it has
        // added a child view.
        val adView = find<AdView>(activity.currentSpreadView()).single()
        await { adView.getChildAt(0) }

        // An ad page has no content page index, so closing on it stores no page.
        close()
        assertFalse(prefs.contains("lastPageIndex.$READER"))
    }

    @Test
    fun crosswordBoxKeepsItsLetterWhenTheReaderIsReopened() {
        var puzzle = find<PuzzleView>(open(page = 3)).single()
        // The crossword's first box is at the puzzle's top left.
        puzzle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle()
        // A lower-case w is typed, but the check after reopening expects "W".
        find<PuzzleBoxTextView>(puzzle).single().text!!.append("w")
        val issueDir = File(app.filesDir, "issues/$READER/issue")
        // Closing waits until a file whose name starts with "cw" exists in the edition's issue
        // directory.
        await { issueDir.list()!!.firstOrNull { it.startsWith("cw") } }
        close()

        puzzle = find<PuzzleView>(open()).single()
        // viewModel is private to PuzzleView, so it is read through reflection.
        val viewModel = PuzzleView::class.java.getDeclaredField("viewModel").apply { isAccessible = true }
        // The wait repeats until box "cw-r0c0" holds "W". takeIf turns any other value, or null,
        // into not ready yet.
        assertEquals("W", await { (viewModel.get(puzzle) as PuzzleViewModel).boxViewModels["cw-r0c0"]!!.char?.takeIf { it == "W" } })
    }

    @Test
    fun pageTurnAfterOpeningReachesTheAppsAnalytics() {
        // As the start opens the reader: editions' writer, with page-view durations, into the app's listener.
        val activity = open(page = 2)
        swipe(activity.pager(), -300)
        assertEquals(3, activity.currentPage())
        // The page opened at, reported without a gesture, is sent once the next one is reached.
        val pageViews = events.filter { it.name == AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE }
        // Opened at News, whose indexInIssue is 2, so its number is "3". It is the only page view
        // recorded after the swipe.
        assertEquals(listOf("3"), pageViews.map { it.parameters["IssuePageNumber"] })
        // The opening page view carries no Gesture parameter, unlike the views that follow swipes.
        assertFalse(pageViews[0].parameters.containsKey("Gesture"))
    }

    @Test
    fun swipingBackFromTheStoredPageReportsThePage() {
        val activity = open(page = 3)
        // A positive dx drags to the right, going back from Puzzle to News.
        swipe(activity.pager(), 300)
        assertEquals(2, activity.currentPage())
        close()
        // News, reached by swiping right, is reported as page 3.
        assertTrue(navigations().toString(), "rightswipe 3" in navigations())
    }

    @Test
    fun pagingThroughASpreadIssueWithAdPagesKeepsItsRenderingGoing() {
        val issue = Issue().apply { id = "spreads-with-ads"; setUsesSpreadLayout(true) }
        // 40 pages, with ads on the pages where index % 10 == 5: 5, 15, 25 and 35.
        val pages = (0 until 40).map { index -> Page().apply { indexInIssue = index; if (index % 10 == 5) adID = "ad$index" } }
        val ruleEngine = RuleEngine()
        ruleEngine.setCurrentlyReadingIssue(issue.id)
        ruleEngine.setViewMode(RuleEngine.ViewMode.PAGES)
        ruleEngine.setCurrentOrientation(Orientation.PORTRAIT)
        ruleEngine.setVisiblePages(intArrayOf(0))
        // The first operation runs until all the others are queued, of both orientations on any page.
        val queued = CountDownLatch(1)
        val done = CountDownLatch(100)
        // This operation blocks until every other operation has been added and the visible page
        // has moved through all 39 turns, so each re-sort happens while the queue is full.
        ruleEngine.addOperation(PageOperation(issue, pages[0], Orientation.PORTRAIT, 0) { queued.await() })
        // Seed 0 gives the same pages, orientations and priorities on every run.
        val random = Random(0)
        repeat(100) {
            val page = pages[random.nextInt(40)]
            val orientation = if (random.nextBoolean()) Orientation.PORTRAIT else Orientation.LANDSCAPE
            ruleEngine.addOperation(PageOperation(issue, page, orientation, random.nextInt(3)) { done.countDown() })
        }
        // Each page turn sorts the queue again.
        for (page in 1 until 40) ruleEngine.setVisiblePages(intArrayOf(page))
        queued.countDown()
        // All 100 operations must finish within ten seconds. If the engine stops processing, the
        // latch times out and the assertion fails.
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    private class PageOperation(
        private val issue: Issue, private val page: Page, private val orientation: Orientation, private val priority: Int,
        private val work: () -> Unit
    ) : Operation(false) {
        /**
         * The listener does nothing. It is set in init so every operation already has one when it
         * is queued.
         */
        init {
            setListener(object : Listener {
                override fun operationDidFinish(operation: Operation, result: Any?) {}
                override fun operationDidFailWithError(operation: Operation, error: Exception) {}
            })
        }

        override fun getIssue() = issue
        override fun getIssueID(): String = issue.id
        override fun getPageIndex() = page.indexInIssue
        override fun getOrientation() = orientation
        override fun getIntraPagePriority() = priority
        override fun getPage() = page
        /**
         * Runs the work and wraps its Unit result.
         */
        override fun doOperation() = OperationResults(work())
    }

    companion object {
        val READER: UUID = UUID.fromString("6e1f0c2a-4b3d-4e5f-8a9b-0c1d2e3f4a51")
        /** In spreads: Cover (alone on the right), Two, Three, an ad page, Five. */
        val SPREADS: UUID = UUID.fromString("6e1f0c2a-4b3d-4e5f-8a9b-0c1d2e3f4a52")

        /** Editions ready over the backend stand-in serving src/test/resources/backend-reader. */
        fun readerEditions(listener: fi.selbenix.editions.AnalyticsListener? = null): Editions {
            // Serves this directory instead of the default sample data.
            EditionsTestSupport.serve(File("src/test/resources/backend-reader"))
            return EditionsTestSupport.readyEditions(listener)
        }

        /** Opens the edition [id] at [page] in the reader as the start does, downloading it first if needed. */
        fun open(editions: Editions, id: UUID, page: Int = 0): ActivityController<IssueReadingActivity> {
            // Downloads only when the edition is not among the downloaded ones. A failed download
            // fails the test.
            if (editions.downloadedEditionsProvider.downloadedEditions().none { it.id == id }) assertTrue(download(editions, id))
            // setup takes the activity through create to resume. The idle after it runs the work
            // that was posted.
            return Robolectric.buildActivity(IssueReadingActivity::class.java, openIntent(editions, id, page)).setup().also { idle() }
        }

        /**
         * Each idle moves the looper's clock by two seconds, so any task posted with a shorter
         * delay runs too.
         */
        fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        /** A horizontal drag over [view] by [dx] pixels in [millis]. */
        fun swipe(view: View, dx: Int, millis: Long = 2000) {
            val t = SystemClock.uptimeMillis()
            val y = view.height / 2f
            val x0 = view.width / 2f
            fun ev(action: Int, x: Float, at: Long) = MotionEvent.obtain(t, at, action, x, y, 0)
            view.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, x0, t))
            // Ten move events, evenly spaced in distance and time. For dx -300 and 2000 ms, each
            // move is 30 px further left and 200 ms later.
            for (i in 1..10) view.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, x0 + dx * i / 10f, t + millis * i / 10))
            view.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, x0 + dx, t + millis))
            idle()
        }

        fun IssueReadingActivity.pagesFragment() =
            supportFragmentManager.findFragmentByTag("fragment_pages") as PagesFragment

        fun IssueReadingActivity.currentPage() = pagesFragment().currentPage.indexInIssue

        fun IssueReadingActivity.pager(): SpreadPager = findViewById(R.id.maggioReaderSpreadsPager)

        /**
         * The first existing SpreadView that shows the current page's spread. It throws if none of
         * them does.
         */
        fun IssueReadingActivity.currentSpreadView() =
            pager().getExistingViews().filterIsInstance<SpreadView>()
                .first { it.spread == pagesFragment().currentPage.spread }

        inline fun <reified T : View> find(root: View): List<T> {
            val found = mutableListOf(root)
            var i = 0
            // A breadth-first walk: found grows as i scans it, so every view under root, root
            // included, is visited once.
            while (i < found.size) (found[i++] as? ViewGroup)?.let { g -> for (c in 0 until g.childCount) found += g.getChildAt(c) }
            return found.filterIsInstance<T>()
        }

        /**
         * Searches the whole window, starting from its decor view.
         */
        inline fun <reified T : View> find(activity: IssueReadingActivity): List<T> = find(activity.window.decorView)
    }
}
