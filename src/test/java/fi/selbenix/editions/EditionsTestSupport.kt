package fi.selbenix.editions

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import backend.BackendServer
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.invalidateInstance
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration
import java.util.UUID

internal object EditionsTestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Serves [data] from the backend stand-in (stubs/java/backend) on the port of the SDK's app
     * config URL, which is built once (per Robolectric sandbox, as is the stand-in), and makes the
     * app online with its permissions.
     */
    fun serve(data: File = File("stubs/data/sample")) {
        if (BackendServer.instance() == null) System.setProperty("TEST_RUNNER_SERVER_URL", BackendServer.start(0, data))
        UrlProvider.configure(app, "sample-app")
        // Starting again on the app config URL's port serves [data] there, so later tests reach
        // the URL that was built only once.
        System.setProperty("TEST_RUNNER_SERVER_URL", BackendServer.start(UrlProvider.appconfigUrl.port, data))
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        setOnline(true)
        // Drops the held Editions, so the next one is built against this configuration.
        EditionsHolder.instance = null
    }

    /** A copy of the sample data that a test may change. */
    fun sampleCopy(): File = File.createTempFile("sample", "").apply { delete(); File("stubs/data/sample").copyRecursively(this) }

    /** The SDK keeps process-wide singletons; each test starts from a fresh Application. */
    fun resetSingletons() {
        // A failure while deleting issues does not stop the rest of the reset.
        runCatching { IssueDownloader.INSTANCE.deleteAllIssues(false) }
        invalidateInstance()
        EditionsHolder.instance = null
    }

    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Without NET_CAPABILITY_INTERNET the active network reports as offline.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    /** Runs the main looper until [get] gives a value. */
    fun <T> await(timeoutMs: Long = 60_000, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            get()?.let { return it }
            // Checked after get, so a value that turns up at the deadline still counts.
            if (System.currentTimeMillis() > deadline) fail("timed out")
            Thread.sleep(10)
            // Lets main-looper tasks run, including delayed ones, as real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /** Editions created the way RichieSessionManager does, initialized and with its feed updated. */
    fun readyEditions(listener: AnalyticsListener? = null): Editions {
        val editions = Editions("sample-app", object : TokenProvider {
            // This provider has no token and answers every request with null.
            override val hasToken = false
            override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) = completion(null)
        }, listener, app)
        var result: Boolean? = null
        editions.initialize { result = it }
        assertTrue("initialize", await { result })
        return editions.also { updateFeed(it) }
    }

    fun updateFeed(editions: Editions) {
        var done: Boolean? = null
        editions.updateFeed { done = it }
        await { done }
    }

    fun edition(editions: Editions, id: UUID): Edition {
        var edition: Edition? = null
        editions.editionProvider.edition(id) { edition = it }
        return await { edition }
    }

    /** Downloads the edition [id] through the presenter; true when it downloaded, false when it failed or [onProgress] canceled it. */
    fun download(editions: Editions, id: UUID, onProgress: (Cancelable) -> Unit = {}): Boolean {
        var done: Boolean? = null
        var operation: Cancelable? = null
        operation = editions.editionPresenter.downloadEdition(edition(editions, id), object : DownloadProgressListener {
            override fun editionWillStartDownload(edition: Edition) {}
            override fun editionDownloadProgress(edition: Edition, progress: Float, isBeingPreparedForPresentation: Boolean, downloadedBytes: Long, expectedTotalBytes: Long) {
                onProgress(operation!!)
                // Canceling through [onProgress] ends the wait with false at the next progress
                // callback.
                if (operation!!.isCanceled) done = false
            }
            override fun editionDidDownload(edition: Edition) { done = true }
            override fun editionDidFailDownload(edition: Edition, exception: Throwable?) { done = false }
            override fun editionDidFailWithNoEntitlements(edition: Edition) { done = false }
        })
        return await { done }
    }

    /** The reader's intent from opening the downloaded edition [id] at [page] (from 1; 0: at the stored page). */
    fun openIntent(editions: Editions, id: UUID, page: Int = 0): Intent {
        var opened: Any? = null
        // The callback gives either an intent or an error; an error fails the cast to Intent.
        editions.editionPresenter.getOpenEditionIntent(edition(editions, id), page) { intent, error -> opened = intent ?: error }
        return await { opened } as Intent
    }
}
