package fi.selbenix.editions

import android.Manifest
import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.shared.RichieToken
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.invalidateInstance
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

/** One row of a test catalog's `issues` table. */
internal data class CatalogIssue(
    val uuid: UUID,
    val name: String,
    val publishedAt: String,
    val orgTag: String,
    val productTag: String,
    val productName: String,
    val isFree: Boolean = true,
    val packageVersion: Int = 1,
    val metadataVersion: Int = 1,
    val description: String? = null,
)

/**
 * A small HTTP backend on 127.0.0.1 for the editions jobs: SQLite catalogs and their diffs,
 * entitlement (download info) answers and cover images. Requests are counted per path.
 */
internal class TestBackend : AutoCloseable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    val catalogs = ConcurrentHashMap<String, ByteArray>()
    val diffs = ConcurrentHashMap<String, String>()
    val covers = ConcurrentHashMap<String, ByteArray>()
    /** guid -> (Authorization header or null) -> (status, body) */
    @Volatile var downloadInfo: (String, String?) -> Pair<Int, String> = { _, _ -> 404 to "" }
    val hits = ConcurrentHashMap<String, AtomicInteger>()

    init {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
    }

    fun hitCount(path: String): Int = hits[path]?.get() ?: 0

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        hits.getOrPut(path) { AtomicInteger() }.incrementAndGet()
        try {
            val diffMatch = Regex("^/catalog/([^/]+)\\.sqlite3/diff/([^/]+)$").find(path)
            val catalogMatch = Regex("^/catalog/([^/]+)\\.sqlite3$").find(path)
            val metadataMatch = Regex("^/metadata/([^/]+)\\.json$").find(path)
            when {
                diffMatch != null -> {
                    val diff = diffs[diffMatch.groupValues[1]]
                    if (diff == null) reply(exchange, 404, ByteArray(0), "text/plain")
                    else reply(exchange, 200, diff.toByteArray(), "application/x-richie-sqlite-diff")
                }
                catalogMatch != null -> {
                    val catalog = catalogs[catalogMatch.groupValues[1]]
                    if (catalog == null) reply(exchange, 404, ByteArray(0), "text/plain")
                    else reply(exchange, 200, catalog, "application/vnd.sqlite3")
                }
                metadataMatch != null -> {
                    val (status, body) = downloadInfo(
                        metadataMatch.groupValues[1],
                        exchange.requestHeaders.getFirst("Authorization")
                    )
                    reply(exchange, status, body.toByteArray(), "application/json")
                }
                path.startsWith("/covers/") -> {
                    val cover = covers[path.removePrefix("/covers/")]
                    if (cover == null) reply(exchange, 404, ByteArray(0), "text/plain")
                    else reply(exchange, 200, cover, "image/png")
                }
                else -> reply(exchange, 404, ByteArray(0), "text/plain")
            }
        } catch (e: Exception) {
            reply(exchange, 500, ByteArray(0), "text/plain")
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray, contentType: String) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
        exchange.close()
    }

    override fun close() {
        server.stop(0)
    }
}

internal class TestTokenProvider : TokenProvider {
    @Volatile var token: String? = null
    val reasons = mutableListOf<TokenProvider.RequestReason>()

    override val hasToken: Boolean get() = token != null

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (RichieToken?) -> Unit
    ) {
        reasons += reason
        completion(token)
    }
}

internal object EditionsTestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Builds an organization catalog file with parameterised SQL and returns its bytes. */
    fun catalogBytes(issuesHash: String, generation: String, issues: List<CatalogIssue>, coverBaseUrl: String): ByteArray {
        val file = File.createTempFile("catalog", ".sqlite3", app.cacheDir)
        file.delete()
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        try {
            db.execSQL(
                "CREATE TABLE issues (uuid TEXT PRIMARY KEY, name TEXT, description TEXT, published_at TEXT, " +
                    "product_name TEXT, org_tag TEXT, product_tag TEXT, is_available_free INTEGER, master_cover TEXT, " +
                    "metadata_version INTEGER, package_version INTEGER)"
            )
            db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT)")
            db.execSQL("INSERT INTO meta (key, value) VALUES (?, ?)", arrayOf("issues_hash", issuesHash))
            db.execSQL("INSERT INTO meta (key, value) VALUES (?, ?)", arrayOf("generation", generation))
            issues.forEach { insertIssue(db, it, coverBaseUrl) }
        } finally {
            db.close()
        }
        return file.readBytes().also { file.delete() }
    }

    private fun insertIssue(db: SQLiteDatabase, issue: CatalogIssue, coverBaseUrl: String) {
        db.execSQL(
            "INSERT INTO issues (uuid, name, description, published_at, product_name, org_tag, product_tag, " +
                "is_available_free, master_cover, metadata_version, package_version) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            arrayOf<Any?>(
                issue.uuid.toString(), issue.name, issue.description, issue.publishedAt, issue.productName,
                issue.orgTag, issue.productTag, if (issue.isFree) 1 else 0, coverJson(issue, coverBaseUrl),
                issue.metadataVersion, issue.packageVersion
            )
        )
    }

    fun coverJson(issue: CatalogIssue, coverBaseUrl: String): String =
        org.json.JSONObject()
            .put("url", "$coverBaseUrl/covers/${issue.uuid}.png")
            .put("width", 600)
            .put("height", 900)
            .toString()

    fun pngBytes(width: Int, height: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, 0x3B79BF)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** The stored app config that Editions reads after its (unreachable) app config update. */
    fun storeAppConfig(backend: TestBackend, orgs: List<String>) {
        val config = org.json.JSONObject()
            .put("richie_app_id", "test-app")
            .put("editions_issue_list_url_template", "${backend.baseUrl}/catalog/{{org}}.json")
            .put("editions_orgs", org.json.JSONArray(orgs))
            .put("editions_issue_metadata_url", "${backend.baseUrl}/metadata")
            .put("key", "00112233445566778899aabbccddeeff")
            .put("iv", "0102030405060708090a0b0c0d0e0f10")
            .put("epaper_ad_placement_mode", "preplaced")
        app.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE)
            .edit().putString("richieappconfig", config.toString()).commit()
    }

    fun prepareEnvironment(backend: TestBackend) {
        System.setProperty("TEST_RUNNER_SERVER_URL", backend.baseUrl + "/")
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        setOnline(true)
        EditionsHolder.instance = null
    }

    /** The SDK keeps process-wide singletons; each test starts from a fresh Application. */
    fun resetSingletons() {
        runCatching { IssueDownloader.INSTANCE.deleteAllIssues(false) }
        invalidateInstance()
        EditionsHolder.instance = null
    }

    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(network, capabilities)
    }

    /** Runs the main looper until [get] gives a value. */
    fun <T> await(timeoutMs: Long = 30_000, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Lets main-looper tasks run, including delayed ones, as real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            get()?.let { return it }
            if (System.currentTimeMillis() > deadline) fail("timed out")
            Thread.sleep(10)
        }
    }

    /** Creates Editions the way RichieSessionManager does and initializes it. */
    fun initializedEditions(tokenProvider: TokenProvider, analyticsListener: AnalyticsListener? = null): Editions {
        val editions = Editions(
            appId = "test-app",
            tokenProvider = tokenProvider,
            analyticsListener = analyticsListener,
            application = app
        )
        var result: Boolean? = null
        editions.initialize(completion = { result = it })
        assertTrue("initialize", await { result })
        return editions
    }

    fun updateFeed(editions: Editions) {
        var done: Boolean? = null
        editions.updateFeed { done = it }
        await { done }
    }

    fun allEditions(paginator: Paginator): List<List<Edition>> {
        val pages = mutableListOf<List<Edition>>()
        while (true) {
            var page: Result<Page>? = null
            paginator.next { page = it }
            val result = await { page }.getOrThrow()
            if (result.editions.isNotEmpty() || result.hasNext) pages += result.editions
            if (!result.hasNext) return pages
        }
    }
}
