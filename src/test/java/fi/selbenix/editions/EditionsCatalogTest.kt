/*
 * Runs the editions catalog against the backend that EditionsTestSupport.serve starts, checking
 * paging and the applying of a catalog diff. pages() asks a paginator for one page at a time and
 * waits on the main looper for each. It stops at the first page that reports no next page.
 * Singletons are reset after each test.
 */
package fi.selbenix.editions

import fi.selbenix.common.StorageOption
import fi.selbenix.editions.EditionsTestSupport.await
import fi.selbenix.editions.internal.provider.OrganizationCatalogDatabase
import fi.selbenix.editions.internal.util.DataStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.UUID

/** The catalog's paging, which the plugin (first pages only) doesn't reach, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class EditionsCatalogTest {
    @Before
    fun setUp() {
        EditionsTestSupport.serve()
    }

    @After
    fun tearDown() = EditionsTestSupport.resetSingletons()

    private fun pages(paginator: Paginator): List<Page> {
        val pages = mutableListOf<Page>()
        do {
            var page: Page? = null
            // Each call to next waits for its page before asking for the next one. getOrThrow
            // makes a failed page fail the test.
            paginator.next { page = it.getOrThrow() }
            pages += await { page }
        } while (pages.last().hasNext)
        return pages
    }

    @Test
    fun editionsArePagedInTheOrderOfTheWholeList() {
        val provider = EditionsTestSupport.readyEditions().editionProvider
        // The list read with pageSize 0 is the reference order that the paged read must match.
        val whole = pages(provider.editions(pageSize = 0)).flatMap { page -> page.editions.map { it.id } }
        val paged = pages(provider.editions(pageSize = 2))

        assertEquals(whole, paged.flatMap { page -> page.editions.map { it.id } })
        // At least two pages must come back, and none may hold more than two editions, so the
        // match above really went through paging.
        assertTrue(paged.size > 1 && paged.all { it.editions.size <= 2 })
    }

    @Test
    fun aDiffWithoutTheMergedHeaderAndInLowerCaseIsApplied() {
        val editions = EditionsTestSupport.readyEditions()
        val magazine = UUID.fromString("c4d8e1f2-3a5b-4c6d-8e9f-0a1b2c3d4e03")
        // The organization's catalog database file, opened directly from internal storage.
        val file = File(DataStorage.catalogDatabaseDir(EditionsTestSupport.app, StorageOption.INTERNAL), "selbenixmag.sqlite3")

        // The diff is lower-case SQL with no header line. applyDiff must return true, and the
        // edition read afterwards must carry the new name.
        assertTrue(OrganizationCatalogDatabase("selbenixmag", file).applyDiff("update issues set name = 'Renamed' where uuid = '$magazine';\n"))
        assertEquals("Renamed", EditionsTestSupport.edition(editions, magazine).title)
    }
}
