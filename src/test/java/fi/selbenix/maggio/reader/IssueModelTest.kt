package fi.selbenix.maggio.reader

import fi.selbenix.common.Orientation
import fi.selbenix.maggio.reader.model.Issue
import fi.selbenix.maggio.reader.model.IssueXMLParser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The issue XML parsed into the model: articles, pages, spreads, ads, TOC and content_data. */
@RunWith(RobolectricTestRunner::class)
class IssueModelTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = MaggioIssueFixture.configureMaggio(context)

    private fun parse(xml: String): Issue? = IssueXMLParser().parse(xml.byteInputStream())

    @Test
    fun parsesArticlesPagesAndSpreads() {
        val issue = parse(MaggioIssueFixture.metadataXml("issue-1", spreads = true, withAd = true))!!

        assertEquals("issue-1", issue.guid)
        assertEquals(3, issue.metadataVersion)
        assertEquals(4f, issue.maximumZoomFactor)
        assertEquals(listOf("Cover", "Town news"), issue.articlesForToc.map { it.title })
        assertEquals(listOf("p1", "p2", "p3", "p4"), issue.pages.map { it.guid })
        assertEquals(2, issue.articles[1].indexOfFirstPage)
        // The cover opens on the right alone, the next two pages share a spread, the ad stands alone.
        val spreads = issue.spreads
        assertEquals(3, spreads.size)
        assertNull(spreads[0].leftPage)
        assertEquals("p1", spreads[0].rightPage.guid)
        assertEquals(listOf("p2", "p3"), spreads[1].pages.map { it.guid })
        assertEquals("p4", spreads[2].firstPage.guid)
        assertTrue(spreads[2].firstPage.wantsFullscreenLayout())
        assertEquals("ad1", issue.adInfos["ad1"]!!.identifier)
        // The ad page gets a landscape version of screen size, so its spread is not locked.
        assertEquals(Orientation.INVALID, spreads[2].forcedPageOrientation)
        assertEquals(Orientation.PORTRAIT, spreads[1].forcedPageOrientation)
        assertEquals(issue.screenLandscapeSize, issue.pages[3].getPageOrientation(Orientation.LANDSCAPE).pageSize)

        // The partial issue JSON round trip keeps the structure.
        val copy = Issue(JSONObject(issue.jsonRepresentation().toString()))
        assertEquals(issue.spreads.map { it.pages.map { p -> p.guid } }, copy.spreads.map { it.pages.map { p -> p.guid } })
        assertEquals(Orientation.PORTRAIT, copy.spreads[1].forcedPageOrientation)
    }

    @Test
    fun singlePageIssuesAreLockedToTheOrientationTheirPagesHave() {
        val issue = parse(MaggioIssueFixture.metadataXml("issue-2", spreads = false))!!
        assertEquals(3, issue.spreads.size)
        assertTrue(issue.spreads.all { it.forcedPageOrientation == Orientation.PORTRAIT })
    }

    @Test
    fun versionsBelowTheMinimumAreRejected() {
        assertNull(parse(MaggioIssueFixture.metadataXml("old", version = Issue.METADATA_VERSION_MINIMUM - 1)))
    }

    @Test
    fun readsLinksAndCrosswordsFromContentData() {
        val issue = parse(MaggioIssueFixture.metadataXml("issue-3"))!!
        val base = File(context.cacheDir, "content-data-test")
        File(base, "pages").mkdirs()
        File(base, "pages/1.json").writeText(MaggioIssueFixture.CONTENT_DATA)
        issue.issueBasePath = base

        val first = issue.pages[0].getPageOrientation(Orientation.PORTRAIT)
        val link = first.links.single()
        assertEquals("https://example.com/a", link.url.toString())
        assertEquals(110f, link.area.right)
        val crossword = first.crosswords.crosswords.single()
        assertEquals(listOf("b0", "b1"), crossword.wordForBox(0, fi.selbenix.maggio.reader.crosswords.CrosswordsOrientation.HORIZONTAL))
        assertNull(issue.pages[1].getPageOrientation(Orientation.PORTRAIT).links)
        assertNull(issue.pages[1].getPageOrientation(Orientation.PORTRAIT).crosswords)
    }
}
