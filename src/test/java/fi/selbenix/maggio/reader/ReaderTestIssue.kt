package fi.selbenix.maggio.reader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import fi.selbenix.ads.AdManager
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.reader.model.IssueXMLParser
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * A small prepared issue on disk, opened through LibraryIssue the way the editions library opens
 * one: Maggio is configured, the processed issue is prepared for presentation and its reading
 * intent is built.
 */
internal class ReaderTestIssue(
    private val context: Context,
    private val directory: File,
    val issueId: String = "2f0c7a52-5d1e-4c1b-9a57-0d4b7a1f3c11",
) {
    /** The pages of each article, each with an optional content_data JSON. */
    class TestPage(val contentData: String? = null, val objects: String = "")

    class TestArticle(val title: String, val pages: List<TestPage>)

    val analytics = RecordingAnalyticsListener()

    init {
        Maggio.configureInstance(AdManager(false), AndroidVersionUtils.display(context), context)
    }

    fun enableCrosswords() {
        Maggio::class.java.getDeclaredMethod("setEnableCrosswords", Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .invoke(Maggio.getInstance(), true)
    }

    /** Writes the processed issue and returns the reader intent for it, reporting to the listener. */
    fun prepare(articles: List<TestArticle>, useSpreads: Boolean, listener: AnalyticsListener = analytics): Intent {
        val issueDir = File(directory, "issue").apply { mkdirs() }
        var pageNumber = 0
        val items = StringBuilder()
        for ((articleIndex, article) in articles.withIndex()) {
            items.append("<item><id>art$articleIndex</id><guid>art$articleIndex</guid><category>News</category>")
                .append("<title>${article.title}</title><description>About ${article.title}</description><author>Writer</author>")
            for (page in article.pages) {
                val n = pageNumber++
                val contentData = if (page.contentData != null) {
                    File(issueDir, "content$n.json").writeText(page.contentData)
                    "<content_data>file://content$n.json</content_data>"
                } else ""
                items.append("<page><guid>page$n</guid><analytics_id>analytics$n</analytics_id>")
                    .append("<verticalpage width=\"600\" height=\"800\">$contentData${page.objects}</verticalpage></page>")
            }
            items.append("</item>")
        }
        val xml = """<?xml version="1.0" encoding="utf-8"?>
            <issue guid="XML-GUID-1" use_spreads="${if (useSpreads) 1 else 0}" maximum_zoom_factor="3"
                metadata_version="2" package_version="2" zoom_enabled="1"
                published_date="2024-03-01 06:00:00 +0000" display_type="android_webp_800"
                product_name="Daily" product_tag="daily" product="daily">
              <prerenderportraitsize_unzoomed/>
              <issuedescription>Morning issue</issuedescription>
              <items>$items</items>
            </issue>"""
        val issue = IssueXMLParser().parse(xml.byteInputStream())
        issue.setID(issueId)
        File(directory, "issue.json").writeText(issue.jsonRepresentation().toString())

        val libraryIssue = Maggio.getInstance().createLibraryIssue(issueId, directory)
        var prepared = false
        var failure: Exception? = null
        libraryIssue.startPreparingForPresentation(object : LibraryIssue.PreparationListener {
            override fun onLibraryIssuePrepared(libraryIssue: LibraryIssue) {
                prepared = true
            }

            override fun onLibraryIssuePreparationFailed(libraryIssue: LibraryIssue, e: Exception) {
                failure = e
            }
        })
        val deadline = System.currentTimeMillis() + 10_000
        while (!prepared && failure == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        failure?.let { throw it }
        check(prepared) { "issue not prepared" }
        return libraryIssue.intentForReadingActivity(context, listener)
    }

    companion object {
        fun pages(count: Int) = List(count) { TestPage() }

        fun invalidateMaggio() {
            Maggio::class.java.getDeclaredMethod("invalidateInstance").apply { isAccessible = true }.invoke(null)
        }

        fun descendants(root: View): List<View> {
            val found = mutableListOf(root)
            var i = 0
            while (i < found.size) {
                val view = found[i++]
                if (view is ViewGroup) for (c in 0 until view.childCount) found.add(view.getChildAt(c))
            }
            return found
        }

        inline fun <reified T : View> find(root: View): List<T> = descendants(root).filterIsInstance<T>()

        inline fun <reified T : View> find(activity: Activity): List<T> = find(activity.window.decorView)
    }
}

internal class RecordingAnalyticsListener : AnalyticsListener {
    val navigations = mutableListOf<Pair<Int, String?>>()
    val links = mutableListOf<String>()
    var rotations = 0

    override fun onDidStartReading(analyticsInfo: AnalyticsListener.AnalyticsInfo?) {}
    override fun onIssueReadingActivityDestroy(analyticsInfo: AnalyticsListener.AnalyticsInfo?) {}
    override fun onNavigatedToPage(
        activity: Activity?, analyticsInfo: AnalyticsListener.AnalyticsInfo?, pageNumber: Int,
        contentPageNumber: Int, pageCount: Int, pageGuid: String?, pageTitle: String?,
        pageCategory: String?, pageAnalyticsId: String?, gesture: String?, orientation: String?
    ) {
        navigations.add(pageNumber to "$gesture ${analyticsInfo?.issueID}")
    }

    override fun onNavigatedToThumbnailGrid(analyticsInfo: AnalyticsListener.AnalyticsInfo?, gesture: String?, orientation: String?) {}
    override fun onOpenedTOC(analyticsInfo: AnalyticsListener.AnalyticsInfo?, orientation: String?) {}
    override fun onClosedTOC(analyticsInfo: AnalyticsListener.AnalyticsInfo?, orientation: String?) {}
    override fun onRotated(analyticsInfo: AnalyticsListener.AnalyticsInfo?, orientation: String?) {
        rotations++
    }

    override fun onLinkClicked(analyticsInfo: AnalyticsListener.AnalyticsInfo?, pageGuid: String?, url: String?) {
        links.add("${analyticsInfo?.issueID} $pageGuid $url")
    }

    override fun onDidStartFillingCrossword(
        analyticsInfo: AnalyticsListener.AnalyticsInfo?, pageNumber: Int, contentPageNumber: Int,
        pageTitle: String?, pageCategory: String?, pageAnalyticsId: String?, orientation: String?
    ) {}
}
