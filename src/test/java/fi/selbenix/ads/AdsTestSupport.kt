/*
 * Builds the shared environment for the ads tests. A temporary copy of stubs/data/sample is served
 * by BackendServer and extended with three extra ad folders and one broken one, and Robolectric
 * makes the app online and foregrounded. Tests create managers through the private create method;
 * AdsWorld records them so that close can detach them from the process lifecycle before the server
 * stops and the data is deleted. The companion's waiting helpers keep idling the main looper,
 * because downloads and callbacks are delivered there and nothing runs without it. LoadEvents
 * turns the manager's persistent listener calls into strings that a test can search.
 */
package fi.selbenix.ads

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import backend.BackendServer
import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.StorageOption
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/**
 * The ads tests' world: the backend stand-in (stubs/java/backend) over a copy of stubs/data/sample
 * with a few more ads, an app that is online and in the foreground, and the AdManager made the way
 * Editions makes it (reflection on the private create).
 */
internal class AdsWorld : AutoCloseable {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * createTempFile only reserves a unique name; the file is deleted so that the sample data can
     * be copied to that path as a directory.
     */
    val dataDir: File = File.createTempFile("ads-data", "").apply {
        delete()
        File("stubs/data/sample").copyRecursively(this)
        // A native ad: besides its index.html it gets an index JSON with a color layer and a link
        // layer, which the tap test relies on.
        writeAd("native-ad", "richiead-index.json" to """
            {"featureLevel": 1, "layers": [
              {"type": "color", "color": {"red": 0.2, "green": 0.4, "blue": 0.6}, "opacity": 1},
              {"type": "link", "url": "https://example.com/native"}]}""")
        // Plain HTML ads for the slot selector; only useSlotSelector makes them reachable as slot
        // ads.
        writeAd("slot-a")
        writeAd("slot-b")
        // An ad folder that has no index.html.
        File(this, "ads/broken").mkdirs()
        File(this, "ads/broken/readme.txt").writeText("no index.html here")
    }
    val server = BackendServer(0, dataDir)
    val base: String get() = server.baseUrl()
    private val managers = mutableListOf<AdManager>()

    init {
        // Set before any manager exists, pointing at this world's server.
        System.setProperty("TEST_RUNNER_SERVER_URL", base)
        // The permissions plus a network with the internet capability make the app count as
        // online.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
        // Managers created later start in the foreground.
        foreground()
    }

    private fun File.writeAd(id: String, vararg extra: Pair<String, String>) {
        val dir = File(this, "ads/$id").apply { mkdirs() }
        // Every ad page loads mraid.js from its own folder, which is why the manager copies the
        // library next to it.
        File(dir, "index.html").writeText("<html><script src=\"mraid.js\"></script><body>$id</body></html>")
        extra.forEach { (name, text) -> File(dir, name).writeText(text) }
    }

    /** Slot ads slot-a and slot-b for the slot "front"; the selector records shows in global params. */
    fun useSlotSelector() {
        // Inserts the two slot ads at the head of the script's ads array, then appends a wrapper
        // that records shows and non-shows through setRichieGlobalParams, with 3600 passed as the
        // third argument. replace changes nothing if the marker text is absent.
        val file = File(dataDir, "ads/adselector.js")
        file.writeText(
            file.readText().replace(
                "var ads = [",
                """var ads = [
                  {id: "slot-a", url: "{{base}}ads/packages/slot-a.zip", size: 300, slots: ["front"]},
                  {id: "slot-b", url: "{{base}}ads/packages/slot-b.zip", size: 300, slots: ["front"]},"""
            ) + """
                (function () {
                  var s = adSelector.getInstance();
                  var shown = s.didShowAdForSlot;
                  s.didShowAdForSlot = function (id, slot) {
                    shown.call(s, id, slot);
                    window.setRichieGlobalParams("lastShown", id, 3600);
                  };
                  s.didNotShowAdForSlot = function (id, slot) { window.setRichieGlobalParams("notShown", id, 3600); };
                })();
            """.trimIndent()
        )
    }

    fun createAdManager(): AdManager {
        // The method is looked up by its exact parameter list, with a primitive Boolean last, so a
        // signature change fails here with NoSuchMethodException.
        val create = AdManager::class.java.getDeclaredMethod(
            "create", Application::class.java, String::class.java, StorageOption::class.java,
            AppdataNetworking::class.java, Boolean::class.javaPrimitiveType
        )
        create.isAccessible = true
        // create is static, so the receiver is null.
        val manager = create.invoke(null, app, "sample-app", StorageOption.INTERNAL, AppdataNetworkingImpl(app), true) as AdManager
        managers += manager
        return manager
    }

    /** Waits until the manager's analytics store holds a user token. */
    fun awaitUserToken(manager: AdManager): String {
        // Set only from the success callback; a failed token download leaves it null and the await
        // times out.
        var token: String? = null
        manager.getUserToken(object : IAnalyticsUserTokenDownloader.TokenListener {
            override fun onReceivedToken(userToken: String) { token = userToken }
            override fun onFailedTokenDownload() {}
        })
        return await { token }
    }

    /**
     * Changing the process lifecycle registry is what the managers see as the app going to the
     * foreground or background.
     */
    fun foreground() = setProcessState(Lifecycle.State.RESUMED)
    fun background() = setProcessState(Lifecycle.State.CREATED)

    private fun setProcessState(state: Lifecycle.State) {
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = state
    }

    fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Matches substrings of the server's log, so "POST /analytics-upload/v2/events 500" selects
     * only the failed uploads.
     */
    fun requests(pathPart: String): List<String> = server.requestLog().filter { it.contains(pathPart) }

    /** The ad view's content once its config has been read: a NativeView or the MRAID WebView. */
    fun contentOf(adView: AdView): View = await { if (adView.childCount > 0) adView.getChildAt(0) else null }

    /**
     * Only the last URL loaded, including javascript: URLs; earlier ones are overwritten.
     */
    fun loadedUrl(webView: WebView): String? = shadowOf(webView).lastLoadedUrl

    /** Calls the web view's RichieAndroidJSI as page script would: only annotated methods are reachable. */
    fun sendFromScript(webView: WebView, command: String, data: String, callback: String) {
        // Fails if there is no bridge, or if not exactly one public messageReceived method carries
        // the annotation.
        val bridge = checkNotNull(shadowOf(webView).getJavascriptInterface("RichieAndroidJSI")) { "no bridge" }
        val method = checkNotNull(bridge.javaClass.methods.singleOrNull {
            it.name == "messageReceived" && it.isAnnotationPresent(JavascriptInterface::class.java)
        }) { "messageReceived is not a @JavascriptInterface method" }
        method.isAccessible = true
        method.invoke(bridge, command, data, callback)
    }

    override fun close() {
        // The process lifecycle outlives the test: the managers stop following it.
        managers.forEach {
            // The field is private, so it is read by reflection.
            val lifecycle = AdManager::class.java.getDeclaredField("mApplicationLifecycle").apply { isAccessible = true }
            (lifecycle.get(it) as ApplicationLifecycle).stopListeningForApplicationLifecycleCallbacks()
        }
        managers.clear()
        // Done after the managers are detached, so none of them reacts to this transition.
        background()
        server.close()
        // Both the served data and the manager's folder are removed.
        dataDir.deleteRecursively()
        File(app.filesDir, "RichieAds-sample-app").deleteRecursively()
    }

    companion object {
        /** Runs the main looper until [get] gives a value. */
        fun <T> await(timeoutMs: Long = 20_000, get: () -> T?): T {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                get()?.let { return it }
                if (System.currentTimeMillis() > deadline) fail("timed out")
                Thread.sleep(10)
            }
        }

        /** Runs the main looper for a while, so that failing requests can finish. */
        fun idleFor(ms: Long) {
            // Unlike await, it has no condition and always runs for the full time.
            val end = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }

        fun awaitTrue(timeoutMs: Long = 20_000, condition: () -> Boolean) {
            // false is mapped to null, so await keeps going until the condition holds.
            await(timeoutMs) { if (condition()) true else null }
        }
    }
}

/** Records the persistent listener calls as "event:id". */
internal class LoadEvents : AdManager.PersistentListener() {
    val events = mutableListOf<String>()
    override fun onLoaded(identifier: String, folder: File) { events += "loaded:$identifier" }
    override fun onLoadFailed(identifier: String, folder: File) { events += "failed:$identifier" }
    override fun onDownloadStarted(identifier: String, folder: File) { events += "download:$identifier" }
    override fun onLocalCopyStarted(identifier: String, folder: File) { events += "copy:$identifier" }
}
