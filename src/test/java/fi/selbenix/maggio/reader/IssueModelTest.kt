package fi.selbenix.maggio.reader

import fi.selbenix.common.Orientation
import fi.selbenix.editions.EditionsTestSupport
import fi.selbenix.editions.EditionsTestSupport.download
import fi.selbenix.editions.EditionsTestSupport.openIntent
import fi.selbenix.maggio.reader.IssueReadingActivityTest.Companion.SPREADS
import fi.selbenix.maggio.reader.IssueReadingActivityTest.Companion.readerEditions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The issue model that a download's processing gives the reader: spreads and their orientations. */
@RunWith(RobolectricTestRunner::class)
class IssueModelTest {
    /**
     * Singletons are reset after each test, so the next test's Maggio and Editions start without
     * this test's downloads or presentations.
     */
    @After
    fun tearDown() = EditionsTestSupport.resetSingletons()

    @Test
    fun spreadsPairPagesAfterACoverOnTheRightAndLeaveAdPagesAlone() {
        val editions = readerEditions()
        assertTrue(download(editions, SPREADS))
        // The presentation id is read from the same intent extra the reading activity reads.
        val id = openIntent(editions, SPREADS).getStringExtra("MaggioReaderIssuePresentationIdentifier")
        val issue = Maggio.getInstance().getPresentationInfo(id)!!.issue.issue

        val spreads = issue.spreads
        assertEquals(listOf(listOf("Cover"), listOf("Two", "Three"), listOf("Ad"), listOf("Five")),
            spreads.map { spread -> spread.pages.map { it.article.title } })
        assertNull(spreads[0].leftPage)
        // The pages are portrait, which locks their spreads; the ad page gets a landscape version of
        // screen size, so its spread is not locked.
        assertEquals(listOf(Orientation.PORTRAIT, Orientation.PORTRAIT, Orientation.INVALID, Orientation.PORTRAIT),
            spreads.map { it.forcedPageOrientation })
        // pages[3] is the ad page: Cover, Two, Three, Ad, Five.
        assertEquals(issue.screenLandscapeSize, issue.pages[3].getPageOrientation(Orientation.LANDSCAPE).pageSize)
    }
}
