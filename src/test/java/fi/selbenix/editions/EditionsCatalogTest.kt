package fi.selbenix.editions

import fi.selbenix.common.IntSize
import fi.selbenix.editions.EditionsTestSupport.allEditions
import fi.selbenix.editions.EditionsTestSupport.app
import fi.selbenix.editions.EditionsTestSupport.await
import fi.selbenix.editions.EditionsTestSupport.catalogBytes
import fi.selbenix.editions.EditionsTestSupport.initializedEditions
import fi.selbenix.editions.EditionsTestSupport.updateFeed
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/** Editions built as RichieSessionManager builds it, against a local catalog/cover backend. */
@RunWith(RobolectricTestRunner::class)
class EditionsCatalogTest {
    private lateinit var backend: TestBackend
    private val tokens = TestTokenProvider()

    private val paper1 = CatalogIssue(UUID.fromString("00000000-0000-4000-8000-000000000001"), "Paper 1", "2024-03-01T06:00:00+00:00", "org1", "paper", "Paper")
    private val paper2 = CatalogIssue(UUID.fromString("00000000-0000-4000-8000-000000000002"), "Paper 2", "2024-03-15T06:00:00+00:00", "org1", "paper", "Paper")
    private val magazine = CatalogIssue(UUID.fromString("00000000-0000-4000-8000-000000000003"), "Magazine 1", "2024-02-10T06:00:00+00:00", "org1", "magazine", "Magazine", isFree = false)
    private val news = CatalogIssue(UUID.fromString("00000000-0000-4000-8000-000000000004"), "News", "2024-03-10T06:00:00+00:00", "org2", "org2", "Org2 News")

    @Before
    fun setUp() {
        backend = TestBackend()
        EditionsTestSupport.prepareEnvironment(backend)
        EditionsTestSupport.storeAppConfig(backend, listOf("org1", "org2"))
        backend.catalogs["org1"] = catalogBytes("h1", "g1", listOf(paper1, paper2, magazine), backend.baseUrl)
        backend.catalogs["org2"] = catalogBytes("n1", "g1", listOf(news), backend.baseUrl)
    }

    @After
    fun tearDown() {
        EditionsTestSupport.resetSingletons()
        backend.close()
    }

    private fun date(iso: String) =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("GMT") }.parse(iso)!!

    private fun readyEditions(): Editions = initializedEditions(tokens).also { updateFeed(it) }

    @Test
    fun initializeAndUpdateFeedDownloadsTheCatalogOfEachOrganization() {
        val editions = readyEditions()

        assertTrue(File(app.filesDir, "CatalogDB/org1.sqlite3").exists())
        assertTrue(File(app.filesDir, "CatalogDB/org2.sqlite3").exists())
        val all = allEditions(editions.editionProvider.editions()).flatten()
        assertEquals(listOf(paper2.uuid, news.uuid, paper1.uuid, magazine.uuid), all.map { it.id })
    }

    @Test
    fun editionsAreFilteredByProductTagAndDatesAndPaged() {
        val editions = readyEditions()

        val paginator = editions.editionProvider.editions(
            productTags = listOf("org1/paper", "org2"),
            startDate = date("2024-03-05T00:00:00Z"),
            endDate = date("2024-04-01T00:00:00Z"),
            pageSize = 1
        )

        assertEquals(listOf(listOf(paper2.uuid), listOf(news.uuid)), allEditions(paginator).map { page -> page.map { it.id } })
    }

    @Test
    fun oneEditionIsReadFromTheCatalog() {
        val editions = readyEditions()

        var found: Edition? = null
        var missing: Edition? = null
        var missingDone = false
        editions.editionProvider.edition(magazine.uuid) { found = it }
        editions.editionProvider.edition(UUID.randomUUID()) { missing = it; missingDone = true }

        val edition = await { found }
        await { missingDone.takeIf { it } }
        assertNull(missing)
        assertEquals("Magazine 1", edition.title)
        assertEquals("org1/magazine", edition.productTag)
        assertEquals("org1", edition.organizationTag)
        assertFalse(edition.isFree)
        assertEquals(IntSize(600, 900).width, edition.coverSize.width)
        assertEquals(date("2024-02-10T06:00:00Z"), edition.date)
    }

    @Test
    fun productsAreTaggedByOrganizationAndProduct() {
        val editions = readyEditions()

        var products: List<EditionsProduct>? = null
        editions.editionProductsProvider.products { products = it }

        assertEquals(
            setOf(
                EditionsProduct("org1/paper", "Paper"),
                EditionsProduct("org1/magazine", "Magazine"),
                EditionsProduct("org2", "Org2 News")
            ),
            await { products }.toSet()
        )
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding (the legacy shadow invents a size for missing files)
    fun coverBytesAreDownloadedOnceAndThenServedFromTheCacheOffline() {
        val cover = EditionsTestSupport.pngBytes(60, 90)
        backend.covers["${paper1.uuid}.png"] = cover
        val editions = readyEditions()
        val edition = allEditions(editions.editionProvider.editions()).flatten().first { it.id == paper1.uuid }

        var online: Pair<ByteArray?, CoverError?>? = null
        editions.editionCoverProvider.coverBytesForEdition(edition, IntSize(60, 90)) { bytes, error -> online = bytes to error }
        assertArrayEquals(cover, await { online }.first)

        EditionsTestSupport.setOnline(false)
        var offline: Pair<ByteArray?, CoverError?>? = null
        editions.editionCoverProvider.coverBytesForEdition(edition, IntSize(60, 90)) { bytes, error -> offline = bytes to error }
        assertArrayEquals(cover, await { offline }.first)
        assertEquals(1, backend.hitCount("/covers/${paper1.uuid}.png"))

        var uncached: Pair<ByteArray?, CoverError?>? = null
        val other = allEditions(editions.editionProvider.editions()).flatten().first { it.id == paper2.uuid }
        editions.editionCoverProvider.coverBytesForEdition(other, IntSize(60, 90)) { bytes, error -> uncached = bytes to error }
        assertEquals(null to CoverError.NO_CACHED_COVER, await { uncached })
    }

    @Test
    fun aSecondUpdateAppliesTheCatalogDiff() {
        val editions = readyEditions()
        val added = UUID.fromString("00000000-0000-4000-8000-000000000005")
        backend.diffs["org1"] = listOf(
            "-- richie-sqlite-diff-merged: {\"previous_issues_hash\":\"h1\"}",
            "INSERT INTO issues (uuid, name, published_at, product_name, org_tag, product_tag, is_available_free, master_cover, metadata_version, package_version) " +
                "VALUES ('$added', 'Paper 3', '2024-03-20T06:00:00+00:00', 'Paper', 'org1', 'paper', 1, '{\"url\":\"${backend.baseUrl}/covers/x.png\",\"width\":6,\"height\":9}', 1, 1);",
            "UPDATE issues SET name = 'Paper 1 (fixed)' WHERE uuid = '${paper1.uuid}';",
            "UPDATE meta SET value = 'h2' WHERE key = 'issues_hash';"
        ).joinToString("\n")

        updateFeed(editions)

        val all = allEditions(editions.editionProvider.editions(productTags = listOf("org1/paper"))).flatten()
        assertEquals(listOf(added, paper2.uuid, paper1.uuid), all.map { it.id })
        assertEquals("Paper 1 (fixed)", all.last().title)
        assertEquals(1, backend.hitCount("/catalog/org1.sqlite3"))
        assertEquals(1, backend.hitCount("/catalog/org1.sqlite3/diff/h1"))
    }

    @Test
    fun diskUsageIsReportedPerEditionAndInTotal() {
        val editions = readyEditions()
        File(app.filesDir, "issues/${paper1.uuid}").apply { mkdirs() }.resolve("a.bin").writeBytes(ByteArray(1000))
        File(app.filesDir, "issues/${paper2.uuid}").apply { mkdirs() }.resolve("b.bin").writeBytes(ByteArray(500))

        var one: Long? = null
        var total: Long? = null
        editions.editionsDiskUsageProvider.diskUsageByDownloadedEdition(paper1.uuid) { one = it }
        editions.editionsDiskUsageProvider.totalDiskUsageByDownloadedEditionsInBytes { total = it }

        assertEquals(1000L, await { one })
        assertEquals(1500L, await { total })
    }

    private fun markDownloaded(vararg issues: CatalogIssue) = issues.map { issue ->
        File(app.filesDir, "issues/${issue.uuid}").apply {
            resolve("readyToBePreparedForPresentation").mkdirs()
            resolve("data.bin").writeBytes(ByteArray(10))
        }
    }

    @Test
    fun deletingOneEditionRemovesItFromTheDownloadedList() {
        val dirs = markDownloaded(paper1, paper2)
        val editions = readyEditions()
        assertEquals(setOf(paper1.uuid, paper2.uuid), editions.downloadedEditionsProvider.downloadedEditions().map { it.id }.toSet())

        var deleted: Boolean? = null
        editions.downloadedEditionsManager.deleteEdition(editionId = paper1.uuid, completion = { deleted = true })
        await { deleted }

        assertEquals(listOf(paper2.uuid), editions.downloadedEditionsProvider.downloadedEditions().map { it.id })
        assertFalse(dirs[0].exists())
        assertTrue(dirs[1].exists())
    }

    @Test
    fun deletingAllEditionsEmptiesTheDownloadedList() {
        val dirs = markDownloaded(paper1, paper2)
        val editions = readyEditions()

        val reported = mutableListOf<UUID>()
        var completed = false
        editions.downloadedEditionsManager.deleteAllDownloadedEditions({ reported += it }, { completed = true })

        assertTrue(completed)
        assertEquals(setOf(paper1.uuid, paper2.uuid), reported.toSet())
        assertEquals(emptyList<DownloadedEdition>(), editions.downloadedEditionsProvider.downloadedEditions())
        await { dirs.none { it.exists() }.takeIf { it } }
    }
}
