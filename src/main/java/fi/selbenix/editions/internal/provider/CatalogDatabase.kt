/*
 * Combines per-organization SQLite catalog files into one view of issues. open() attaches each
 * organization file to an in-memory connection under the organization's name, and the query
 * builders join the organizations' issues tables with UNION into one row set. allEditions and
 * editions wrap that set in paginators, edition fetches one row by id, editionCounts groups rows
 * by year and month, and products lists distinct product tags. The connection, the issues_ext flag
 * and the list of live paginators are shared state: queries return empty results until open runs,
 * and close invalidates every paginator before closing the connection.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import android.database.sqlite.SQLiteDatabaseCorruptException

import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.Paginator
import android.database.sqlite.SQLiteDatabase

import kotlinx.coroutines.sync.Mutex

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

internal class CatalogDatabase(
    private val organizations: List<String>,
    private val databasePath: String,
    private val mutex: Mutex,
) {
    /**
     * Formats dates as ISO 8601 in GMT, for example 2024-03-01T00:00:00Z, and parses any ISO 8601
     * offset (Z, +00, +0000, +00:00). The filters below compare them through SQLite datetime().
     */
    private val dateFormat: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }

    /** SimpleDateFormat is not thread-safe, so each user gets its own copy. */
    private fun newDateFormat(): SimpleDateFormat = dateFormat.clone() as SimpleDateFormat
    /**
     * Maps each organization to its catalog file, named "<organization>.sqlite3" inside
     * databasePath; open attaches these files and corruption handling deletes them.
     */
    private val databases = organizations.associateWith {
        OrganizationCatalogDatabase(it, File(databasePath, "$it.sqlite3"))
    }
    /**
     * Set by open after attaching. Every query builder and EditionDatabaseReader read it, so the
     * joined columns and the reader agree.
     */
    private var issuesExtTableExists = false
    /**
     * The in-memory connection holding the attached schemas; null before open and after close,
     * which makes queries return empty results.
     */
    private var database: SQLiteDatabase? = null
    /**
     * Paginators handed out so far, kept so close can invalidate them before the connection goes
     * away.
     */
    private val paginators = mutableListOf<PaginatorImpl>()

    /**
     * Schema names are quoted organization names, matching the ATTACH aliases used in open. The
     * issues_ext LEFT JOIN keeps issues that have no extension row.
     */
    private fun allIssuesInOrgQuery(organization: String): String = """
            SELECT ${getColumnsForInnerQuery()}
            FROM '$organization'.issues            
            """.trimIndent() + if (issuesExtTableExists) """
            LEFT JOIN '$organization'.issues_ext ON '$organization'.issues.uuid = '$organization'.issues_ext.uuid
            """.trimIndent() else ""

    /**
     * For organizations ["a", "b"] this yields "SELECT … FROM 'a'.issues UNION SELECT … FROM
     * 'b'.issues". UNION also drops rows that are identical across organizations.
     */
    private fun allIssuesQuery(): String = organizations.joinToString(" UNION ") {
        allIssuesInOrgQuery(it)
    }

    /**
     * Both column builders list IssueColumn first, then IssueExtColumn only when the flag is set,
     * so the inner and outer column lists stay in the same order.
     */
    private fun getColumnsForInnerQuery() = mutableListOf<String>().apply {
        addAll(IssueColumn.orderedCases.map { it.innerQueryName })
        if (issuesExtTableExists) {
            addAll(IssueExtColumn.orderedCases.map { it.innerQueryName })
        }
    }.joinToString(",")

    private fun getColumnsForQuery() = mutableListOf<String>().apply {
        addAll(IssueColumn.orderedCases.map { it.dbName })
        if (issuesExtTableExists) {
            addAll(IssueExtColumn.orderedCases.map { it.dbName })
        }
    }.joinToString(",")

    private fun productsQuery(organization: String): String =
        "SELECT DISTINCT product_tag, product_name, org_tag FROM '$organization'.issues"

    /**
     * Returns the unfiltered union, newest first, as a paginator registered for invalidation on
     * close.
     */
    fun allEditions(pageSize: Int = 0): Paginator {
        Assertions.assertMainThread()

        val database = database ?: return EmptyPaginator()

        val query = "${allIssuesQuery()} ORDER BY published_at DESC"
        val productsPaginator = PaginatorImpl(
            pageSize, query, database, mutex,
            EditionDatabaseReader(newDateFormat(), issuesExtTableExists)::readEdition
        )
        paginators += productsPaginator
        return productsPaginator
    }

    fun close() {
        Assertions.assertMainThread()

        // Invalidating first means no paginator reads from the connection after it is closed
        // below.
        paginators.forEach { it.invalidate() }
        paginators.clear()

        RichieErrorReporting.addBreadcrumb(
            "Closing database with org(s): ${organizations.joinToString(", ")} (${
                Integer.toHexString(hashCode())
            })"
        )

        database?.close()
        // Clearing the reference lets a later open() build a fresh connection.
        database = null
    }

    fun edition(id: UUID): Edition? {
        Assertions.assertNotMainThread()
        val database = database ?: return null
        var edition: Edition? = null

        val columns = getColumnsForQuery()
        val issuesQuery = allIssuesQuery()
        // Only the first matching row is read. A failed query or a row that fails to parse is
        // logged and gives null.
        val query =
            "SELECT $columns FROM ($issuesQuery) WHERE uuid = '${id.toString().lowercase(Locale.ROOT)}'"
        var cursor: Cursor? = null

        try {
            cursor = database.rawQuery(query, null)

            if (cursor.moveToNext()) {
                try {
                    val editionReader =
                        EditionDatabaseReader(newDateFormat(), issuesExtTableExists)
                    edition = editionReader.readEdition(cursor)
                } catch (e: Exception) {
                    Log.error("Error parsing Edition: ${e.localizedMessage}")
                }
            }
        } catch (e: Exception) {
            Log.error("Error getting Edition: ${e.localizedMessage}")
        }

        cursor?.close()

        return edition
    }

    /**
     * Result maps year to month to count, for example {"2024": {"03": 12}}. The strftime values
     * are zero-padded strings, and rows come ordered by year then month.
     */
    fun editionCounts(productTags: List<String>?): Map<String, Map<String, Int>> {
        Assertions.assertNotMainThread()
        val database = database ?: return emptyMap()
        val productsQueryPart = productTags?.let { productTags ->
            // Tags are either "org/product" or a single tag used for both
            val productTagValues = productTags.map { it.split("/").last() }
            val orgTagValues = productTags.map { it.split("/").first() }

            // Same tag parsing as editions: "acme/daily" matches product_tag 'daily' with org_tag
            // 'acme', and "news" matches both tags 'news'. Single quotes are doubled, so "o'brien"
            // becomes 'o''brien'.
            val productTagsSelectionArgs =
                productTagValues.zip(orgTagValues).joinToString(" OR ") { (productTag, orgTag) ->
                    "(${IssueColumn.PRODUCT_TAG.dbName} = '${productTag.replace("'", "''")}' AND ${IssueColumn.ORGANIZATION_TAG.dbName} = '${orgTag.replace("'", "''")}')"
                }
            "WHERE $productTagsSelectionArgs"
        } ?: ""
        val query = """
            SELECT 
                strftime('%Y', ${IssueColumn.PUBLISHED_AT.dbName}) AS year,
                strftime('%m', ${IssueColumn.PUBLISHED_AT.dbName}) AS month,
                COUNT(*) AS count
            FROM (${allIssuesQuery()})
            $productsQueryPart
            GROUP BY year, month
            ORDER BY year, month;
        """.trimIndent()

        // Any failure while querying or reading is logged as a warning and yields an empty map,
        // not an exception.
        return runCatching {
            val counts = mutableMapOf<String, MutableMap<String, Int>>()

            database.rawQuery(query, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val year = cursor.getString(0)
                    val month = cursor.getString(1)
                    val count = cursor.getInt(2)
                    counts.getOrPut(year) { mutableMapOf() }[month] = count
                }
            }

            counts
        }.getOrElse {
            Log.warn(it)
            emptyMap()
        }
    }

    fun editions(
        productTags: List<String>?,
        startDate: Date?,
        endDate: Date?,
        pageSize: Int?
    ): Paginator {
        Assertions.assertMainThread()

        val database = database ?: return EmptyPaginator()

        var baseQuery = allIssuesQuery()
        val whereClauses = mutableListOf<String>()

        // Tags become OR-ed product/organization pairs: ["acme/daily", "news"] gives (product_tag
        // = 'daily' AND org_tag = 'acme') OR (product_tag = 'news' AND org_tag = 'news').
        if (productTags != null) {
            // Tags are either "org/product" or a single tag used for both
            val productTagValues = productTags.map { it.split("/").last() }
            val orgTagValues = productTags.map { it.split("/").first() }
            val productTagsSelectionArgs =
                productTagValues.zip(orgTagValues).joinToString(" OR ") { (productTag, orgTag) ->
                    "(product_tag = '${productTag.replace("'", "''")}' AND org_tag = '${orgTag.replace("'", "''")}')"
                }
            whereClauses.add("($productTagsSelectionArgs)")
        }
        // Dates are formatted in GMT and both sides go through SQLite datetime(), so the range is
        // start-inclusive and end-exclusive.
        if (startDate != null) {
            whereClauses.add("datetime(published_at) >= datetime('${newDateFormat().format(startDate)}')")
        }
        if (endDate != null) {
            whereClauses.add("datetime(published_at) < datetime('${newDateFormat().format(endDate)}')")
        }
        // The union is wrapped in an outer SELECT only when there is a filter. Otherwise the bare
        // union is ordered, as in allEditions.
        if (whereClauses.isNotEmpty()) {
            val whereSelection = " WHERE " + whereClauses.joinToString(" AND ")
            val columns = getColumnsForQuery()
            baseQuery = "SELECT $columns FROM ($baseQuery) $whereSelection"
        }

        val query = "$baseQuery ORDER BY published_at DESC"
        val paginator = PaginatorImpl(
            pageSize = pageSize ?: 0,
            query = query,
            db = database,
            mutex = mutex,
            readEdition = EditionDatabaseReader(newDateFormat(), issuesExtTableExists)::readEdition
        )
        paginators += paginator

        return paginator
    }

    fun getOrganizationDB(organization: String): OrganizationCatalogDatabase? {
        Assertions.assertNotMainThread()
        return databases[organization]
    }

    fun open() {
        Assertions.assertMainThread()

        // Calling open again while the connection is open does nothing.
        if (database != null) return

        RichieErrorReporting.addBreadcrumb(
            "Opening database with org(s): ${organizations.joinToString(", ")} (${Integer.toHexString(hashCode())})"
        )

        // A single in-memory connection lets queries span every organization file through ATTACH.
        val db = SQLiteDatabase.openOrCreateDatabase(":memory:", null)
        databases.forEach { (name, database) ->
            try {
                val attachQuery =
                    "ATTACH DATABASE '${database.path}' AS '$name';"

                db.execSQL(attachQuery)
            } catch (e: SQLiteDatabaseCorruptException) {
                RichieErrorReporting.addBreadcrumb(
                    "Database ${database.path} is corrupt"
                )
                Log.warn { "Deleting databases" }
                databases.values.forEach { it.file.delete() }
                throw IllegalStateException("Database corrupt and deleted")
            } catch (e: Exception) {
                RichieErrorReporting.addBreadcrumb(
                    "Attaching database ${database.path} failed with exception: ${e::class.java.name} '${e.message}' (${
                        Integer.toHexString(
                            hashCode()
                        )
                    })"
                )
            }
        }
        db.execSQL("PRAGMA foreign_keys = ON")
        // The connection is published before the issues_ext check, which runs against it.
        database = db

        issuesExtTableExists = checkIssuesExtTableExists(db, organizations)
    }

    fun products(): List<EditionsProduct> {
        Assertions.assertNotMainThread()

        val database = database ?: return emptyList()

        // DISTINCT per organization plus UNION across organizations gives each
        // product/organization/name combination once.
        val query = organizations.joinToString(" UNION ") { productsQuery(it) }
        val cursor = database.rawQuery(query, null)
        val productTagColumnIndex = cursor.getColumnIndex("product_tag")
        val productNameColumnIndex = cursor.getColumnIndex("product_name")
        val orgTagColumnIndex = cursor.getColumnIndex("org_tag")

        val products = mutableListOf<EditionsProduct>()

        while (cursor.moveToNext()) {
            try {
                val productTag = cursor.getString(productTagColumnIndex)
                val name = cursor.getString(productNameColumnIndex)
                val orgTag = cursor.getString(orgTagColumnIndex)
                // Builds the same tag format that editions and editionCounts parse: org "acme"
                // with product "daily" becomes "acme/daily", while org "news" with product "news"
                // stays "news".
                if (productTag != orgTag) {
                    products.add(
                        EditionsProduct(
                            "$orgTag/$productTag",
                            name
                        )
                    )
                } else {
                    products.add(
                        EditionsProduct(productTag, name)
                    )
                }
            } catch (e: Exception) {
                Log.error("Error parsing product")
            }
        }

        cursor.close()

        return products
    }
}
