package fi.selbenix.maggio.reader

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import android.widget.ListView
import androidx.drawerlayout.widget.DrawerLayout
import fi.selbenix.ads.AdView
import fi.selbenix.ads.AdsWorld
import fi.selbenix.ads.LoadEvents
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.maggio.R
import fi.selbenix.maggio.reader.ReaderTestIssue.Companion.find
import fi.selbenix.maggio.reader.ReaderTestIssue.Companion.pages
import fi.selbenix.maggio.reader.ReaderTestIssue.TestArticle
import fi.selbenix.maggio.reader.ReaderTestIssue.TestPage
import fi.selbenix.maggio.reader.crosswords.PuzzleBoxTextView
import fi.selbenix.maggio.reader.crosswords.PuzzleView
import fi.selbenix.maggio.reader.crosswords.PuzzleViewModel
import fi.selbenix.maggio.reader.fragments.PagesFragment
import fi.selbenix.maggio.reader.view.SpreadPager
import fi.selbenix.maggio.reader.view.SpreadView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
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

/**
 * The reader opened with the intent that LibraryIssue builds for a small prepared issue.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h700dp-port-mdpi")
class IssueReadingActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var issue: ReaderTestIssue
    private var controller: ActivityController<IssueReadingActivity>? = null

    @Before
    fun setUp() {
        issue = ReaderTestIssue(app, tmp.newFolder("edition"))
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        ReaderTestIssue.invalidateMaggio()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun open(intent: Intent): IssueReadingActivity {
        controller = Robolectric.buildActivity(IssueReadingActivity::class.java, intent).setup()
        idle()
        return controller!!.get()
    }

    private fun close() {
        controller!!.pause().stop().destroy()
        controller = null
        idle()
    }

    private fun IssueReadingActivity.pagesFragment() =
        supportFragmentManager.findFragmentByTag("fragment_pages") as PagesFragment

    private fun IssueReadingActivity.currentPage() = pagesFragment().currentPage.indexInIssue

    private fun IssueReadingActivity.pager() = findViewById<SpreadPager>(R.id.maggioReaderSpreadsPager)

    private fun IssueReadingActivity.currentSpreadView() =
        pager().getExistingViews().filterIsInstance<SpreadView>()
            .first { it.spread == pagesFragment().currentPage.spread }

    /** A slow horizontal drag over the pager by dx pixels. */
    private fun swipe(view: View, dx: Int) {
        val t = SystemClock.uptimeMillis()
        val y = view.height / 2f
        val x0 = view.width / 2f
        fun ev(action: Int, x: Float, at: Long) = MotionEvent.obtain(t, at, action, x, y, 0)
        view.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, x0, t))
        for (i in 1..10) view.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, x0 + dx * i / 10f, t + 200L * i))
        view.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, x0 + dx, t + 2000))
        idle()
    }

    /** Runs the drawer's slide animation, which is otherwise driven by drawing. */
    private fun settle(drawer: DrawerLayout) {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            drawer.computeScroll()
        }
        idle()
    }

    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    @Test
    fun finishesWithTheCallersMessageWhenItCannotShowTheIssue() {
        val unknown = Intent(app, IssueReadingActivity::class.java)
            .putExtra("MaggioReaderIssuePresentationIdentifier", "no-such-presentation")
            .putExtra("errorMessage", "The edition could not be opened")
        // An activity that finishes in onCreate goes straight to onDestroy.
        val activity = Robolectric.buildActivity(IssueReadingActivity::class.java, unknown).create().get()
        assertTrue(activity.isFinishing)
        assertEquals("The edition could not be opened", ShadowToast.getTextOfLatestToast())

        // A restored instance is not supported: it closes instead of showing a stale issue.
        val intent = issue.prepare(listOf(TestArticle("Front", pages(2))), useSpreads = false)
        val restored = Robolectric.buildActivity(IssueReadingActivity::class.java, intent).create(Bundle()).get()
        assertTrue(restored.isFinishing)
    }

    @Test
    fun opensAtTheStoredPageAndPagesForward() {
        // Editions stores the page an edition is opened at under the edition's id.
        AndroidVersionUtils.legacyPreferences(app).edit().putInt("lastPageIndex.${issue.issueId}", 2).commit()
        val activity = open(issue.prepare(listOf(TestArticle("Front", pages(5))), useSpreads = false))
        assertEquals(2, activity.currentPage())

        swipe(activity.pager(), -300)
        assertEquals(3, activity.currentPage())
        assertTrue(issue.analytics.navigations.contains(3 to "leftswipe ${issue.issueId}"))

        // The page read last is stored for the next opening (the pager's state is saved on the way).
        controller!!.pause().saveInstanceState(Bundle())
        close()
        assertEquals(3, AndroidVersionUtils.legacyPreferences(app).getInt("lastPageIndex.${issue.issueId}", -1))
    }

    @Test
    fun rotatingShowsTheSameSpreadWithTwoPagesAtOnce() {
        val activity = open(issue.prepare(listOf(TestArticle("Front", pages(6))), useSpreads = true))
        val pager = activity.pager()
        // Portrait: one page per stop.
        swipe(pager, -300)
        swipe(pager, -300)
        assertEquals(2, activity.currentPage())
        assertEquals(2, pager.currentStopPoint)

        RuntimeEnvironment.setQualifiers("+land")
        controller!!.configurationChange(Configuration(app.resources.configuration))
        idle()
        assertFalse(activity.isFinishing)
        // Landscape: pages 2 and 3 are the second spread.
        assertEquals(1, pager.currentStopPoint)
        assertEquals(1, activity.currentSpreadView().spread.indexInIssue)
        assertEquals(2, activity.currentSpreadView().pageViews.size)
        assertEquals(1, issue.analytics.rotations)
    }

    @Test
    fun doubleTapZoomsInAndBackOut() {
        val activity = open(issue.prepare(listOf(TestArticle("Front", pages(3))), useSpreads = false))
        val spreadView = activity.currentSpreadView()
        val t = SystemClock.uptimeMillis()
        val center = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, spreadView.width / 2f, spreadView.height / 2f, 0)

        val pageView = spreadView.leftPageView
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
        val activity = open(issue.prepare(listOf(TestArticle("Front", pages(5))), useSpreads = false))
        activity.findViewById<View>(R.id.show_thumbnail_grid_button).performClick()
        idle()
        val grid = activity.findViewById<GridView>(R.id.thumbnail_grid_view)
        assertEquals(5, grid.adapter.count)

        grid.performItemClick(null, 4, 4)
        idle()
        assertEquals(4, activity.currentPage())
        assertNotNull(activity.pager())
    }

    @Test
    fun tocEntryOpensTheFirstPageOfItsArticle() {
        val activity = open(issue.prepare(
            listOf(TestArticle("Front", pages(2)), TestArticle("Sports", pages(3))), useSpreads = false))
        activity.findViewById<View>(R.id.show_thumbnail_grid_button).performClick()
        idle()
        activity.findViewById<View>(R.id.thumbnail_grid_toc_button).performClick()
        val drawer = activity.findViewById<DrawerLayout>(R.id.maggioReaderIssueReadingActivityDrawerLayout)
        val toc = activity.findViewById<ListView>(R.id.maggioReaderIssueTocListView)
        settle(drawer)
        assertTrue(drawer.isDrawerOpen(toc))

        toc.performItemClick(null, 1, 1)
        settle(drawer)
        assertEquals(2, activity.currentPage())
        assertFalse(drawer.isDrawerOpen(toc))
    }

    @Test
    fun linkTapAsksToOpenItsUrl() {
        val links = """{"links":[{"url":"https://news.example/story","area":[0,0,600,400]}]}"""
        val activity = open(issue.prepare(
            listOf(TestArticle("Front", listOf(TestPage(links), TestPage()))), useSpreads = false))
        val spreadView = activity.currentSpreadView()
        val page = spreadView.leftPageView
        // The link covers the upper half of the page.
        tap(activity.pager(), page.left + page.width / 2f, page.top + page.height / 4f)
        assertEquals(listOf("${issue.issueId} page0 https://news.example/story"), issue.analytics.links)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://news.example/story", started.dataString)
    }

    @Test
    fun adPageShowsItsAdView() {
        AdsWorld().use { world ->
            val manager = world.createAdManager()
            ReaderTestIssue.invalidateMaggio()
            Maggio.configureInstance(manager, AndroidVersionUtils.display(app), app)
            val adUrl = world.base + "ads/packages/native-ad.zip"
            val events = LoadEvents()
            manager.addPersistentListener(events)
            manager.loadAd("native-ad", java.net.URL(adUrl), 1000, File(tmp.root, "edition/ads"))
            AdsWorld.awaitTrue { "loaded:native-ad" in events.events }

            val ad = "<objects_positioned><object><type>richie_ad</type>" +
                "<richie_ad tag=\"native-ad\" url=\"$adUrl\" size=\"1000\"/></object></objects_positioned>"
            val articles = listOf(TestArticle("Front", listOf(TestPage(objects = ad), TestPage())))
            val activity = open(issue.prepare(articles, useSpreads = false))
            assertEquals(0, activity.currentPage())
            val adView = find<AdView>(activity.currentSpreadView()).single()
            assertNotNull(world.contentOf(adView))

            // Stored pages count content pages only, so an ad page is not stored and page 1 of
            // the edition is the page after the ad.
            close()
            val prefs = AndroidVersionUtils.legacyPreferences(app)
            assertFalse(prefs.contains("lastPageIndex.${issue.issueId}"))
            prefs.edit().putInt("lastPageIndex.${issue.issueId}", 0).commit()
            assertEquals(1, open(issue.prepare(articles, useSpreads = false)).currentPage())
        }
    }

    @Test
    fun crosswordBoxKeepsItsLetterWhenTheReaderIsReopened() {
        val crossword = """{"crosswords":[{"id":"cw1","bounds":[0,0,200,100],"coordinate_space":"page",
            "boxes":[{"id":"b1","b":[0,0,100,100],"a":true,"n":{"r":1},"f":["h_ws","v_ws","v_we"]},
                     {"id":"b2","b":[100,0,200,100],"a":true,"n":{"l":0},"f":["h_we","v_ws","v_we"]}]}]}"""
        issue.enableCrosswords()
        val articles = listOf(TestArticle("Puzzles", listOf(TestPage(crossword), TestPage())))
        var activity = open(issue.prepare(articles, useSpreads = false))
        var puzzle = find<PuzzleView>(activity).single()
        // Box b1 is at the puzzle's top left.
        val up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0)
        puzzle.dispatchTouchEvent(up)
        idle()
        find<PuzzleBoxTextView>(puzzle).single().text!!.append("w")
        val saved = File(File(tmp.root, "edition/issue"), "cw1page0")
        val deadline = System.currentTimeMillis() + 5000
        while (!saved.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
        close()

        activity = open(issue.prepare(articles, useSpreads = false))
        puzzle = find<PuzzleView>(activity).single()
        val viewModelField = PuzzleView::class.java.getDeclaredField("viewModel").apply { isAccessible = true }
        var letter: String? = null
        val readDeadline = System.currentTimeMillis() + 5000
        while (letter != "W" && System.currentTimeMillis() < readDeadline) {
            Thread.sleep(20)
            idle()
            letter = (viewModelField.get(puzzle) as PuzzleViewModel).boxViewModels["b1"]!!.char
        }
        assertEquals("W", letter)
    }

    @Test
    fun pageTurnAfterOpeningReachesTheAppsAnalytics() {
        // As the start opens the reader: editions' writer, with page-view durations, into the app's listener.
        val events = mutableListOf<AnalyticsEvent>()
        AnalyticsEventWriter.INSTANCE.configure(true, EventSink(object : fi.selbenix.editions.AnalyticsListener {
            override fun onAnalyticsEvent(event: AnalyticsEvent) {
                events.add(event)
            }
        }), null)
        val activity = open(issue.prepare(listOf(TestArticle("Front", pages(3))), useSpreads = false, AnalyticsEventWriter.INSTANCE))
        swipe(activity.pager(), -300)
        assertEquals(1, activity.currentPage())
        // The first page, reported on opening without a gesture, is sent once the next one is reached.
        val pageViews = events.filter { it.name == AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE }
        assertEquals(listOf("1"), pageViews.map { it.parameters["IssuePageNumber"] })
        assertFalse(pageViews[0].parameters.containsKey("Gesture"))
    }

    @Test
    fun swipingBackFromTheStoredPageReportsThePage() {
        AndroidVersionUtils.legacyPreferences(app).edit().putInt("lastPageIndex.${issue.issueId}", 1).commit()
        val activity = open(issue.prepare(listOf(TestArticle("Front", pages(3))), useSpreads = false))
        swipe(activity.pager(), 300)
        assertEquals(0, activity.currentPage())
        assertTrue(issue.analytics.navigations.contains(0 to "rightswipe ${issue.issueId}"))
    }
}
