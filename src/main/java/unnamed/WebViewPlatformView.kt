/*
 * Hosts a CustomWebView as a Flutter platform view and keeps it invisible until the loaded page
 * reports the height of a target element. After each page load, an injected script watches that
 * element and calls back through a JavaScript bridge. The bridge reveals the view once and
 * forwards every height, tagged with the uid, to the shared event manager. Link navigations are
 * sent to an external activity, main-frame load errors become error events, and fullscreen video
 * is handed to a separate activity through weak references in a shared holder.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat
import androidx.core.net.toUri

import fi.almenex.native_webview.CustomWebView
import fi.almenex.native_webview.FlowplayerContent
import fi.almenex.native_webview.FullscreenActivity
import fi.almenex.native_webview.FullscreenHolder
import fi.almenex.native_webview.HeightEvent
import fi.almenex.native_webview.HtmlContent
import fi.almenex.native_webview.NativeWebViewEventManager
import fi.almenex.native_webview.Status
import fi.almenex.native_webview.WebviewEvent

import io.flutter.plugin.platform.PlatformView

import java.lang.ref.WeakReference

/**
 * PlatformView is mandatory when using android platform views.
 */
class WebViewPlatformView : PlatformView {
    val webView: CustomWebView
    private val context: Context
    /**
     * Delay in milliseconds between the first height report and making the view visible.
     */
    private val visibilityDelay = 200L
    lateinit var uid: String
    /**
     * Ensures the reveal is scheduled only once. It is read and written only inside main-thread
     * posts.
     */
    private var sizeReported = false

    constructor(context: Context, args: FlowplayerContent) {
        this.context = context
        this.uid = args.uid
        webView = CustomWebView(
            this.context,
            args.autoPlay,
            args.loop,
            args.type,
            args.uid,
        )
        setupWebView(args.url)
    }

    /**
     * Unlike the Flowplayer constructor, this one leaves autoPlay and loop at CustomWebView's
     * defaults.
     */
    constructor(context: Context, args: HtmlContent) {
        this.context = context
        this.uid = args.uid
        webView = CustomWebView(
            this.context,
            type = args.type,
            uid = args.uid,
        )
        setupWebView(args.url)
    }

    override fun getView(): View {
        return webView
    }

    // MARK: - Event manager setup
    private val eventManager: NativeWebViewEventManager
        get() {
            return NativeWebViewEventManager.getInstance()
        }

    inner class HeightBridge {
        @JavascriptInterface
        fun onHeightChanged(height: Double) {
            // JavaScript interface calls arrive on a WebView background thread, so the work is
            // posted to the main thread before the view is touched.
            Handler(Looper.getMainLooper()).post {
                // Reveal the view shortly after the first height report
                if (!sizeReported) {
                    sizeReported = true
                    // Only the visibility change waits the 200 ms delay. The first height, like
                    // every later one, is forwarded immediately.
                    Handler(Looper.getMainLooper()).postDelayed({
                        webView.visibility = android.view.View.VISIBLE
                    }, visibilityDelay)
                }
                eventManager.contentHeightChanged(
                    HeightEvent(
                        uid,
                        height
                    )
                )
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(url: String) {
        // If the page never contains the target element, no height is reported and the view stays
        // invisible.
        webView.visibility = View.INVISIBLE
        webView.webChromeClient = WebChromeClient()

        // Registered under the name "android" so the injected script can reach onHeightChanged
        // through window.android.
        webView.addJavascriptInterface(HeightBridge(), "android")

        webView.loadUrl(url)
        webView.webViewClient = object : WebViewClient() {
            // This runs after each finished page. The script reports the height once right away,
            // then again after resizes settle for 300 ms. lastHeight starts at 0, so a height of 0
            // is never sent and an unchanged height is skipped.
            override fun onPageFinished(view: WebView, url: String) {
                // 🔹 Inject JS ResizeObserver
                val js = """
                    (function() {
                        var lastHeight = 0;

                        function postSize() {
                            const height = document.querySelector("#_flutter_target_do_not_delete")?.offsetHeight;
                            if (typeof height !== 'number') return;
                            if (height !== lastHeight) {
                                lastHeight = height;
                                window.android.onHeightChanged(height);
                            }
                        }

                        postSize();

                        let resizeTimeout;
                        function debouncePostSize() {
                            clearTimeout(resizeTimeout);
                            resizeTimeout = setTimeout(postSize, 300);
                        }

                        if (document.querySelector("#_flutter_target_do_not_delete")) {
                            new ResizeObserver(debouncePostSize).observe(
                                document.querySelector("#_flutter_target_do_not_delete")
                            );
                        }
                    })();
                """.trimIndent()
                webView.evaluateJavascript(js, null)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Returning false lets the WebView load the URL itself.
                val url = request?.url?.toString() ?: return false

                // These are substring checks on the whole URL. An https link to any other host
                // opens externally and returns true so the WebView stays put, while an https link
                // to the ads SDK host loads in place.
                val isHttpRequest = url.contains("https://") || url.contains("http://") || url.contains("mailto")
                val isIMAads = url.contains("https://imasdk.googleapis.com")

                if (isHttpRequest && !isIMAads) {
                    val browserIntent = Intent(Intent.ACTION_VIEW, url.toUri())
                    ContextCompat.startActivity(context, browserIntent, null)
                    return true
                }
                return false
            }


            // Older callback, which reports every error with no frame information. Code -1 is
            // ignored.
            override fun onReceivedError(
                view: WebView?, errorCode: Int, description: String?, failingUrl: String?
            ) {
                if (errorCode == -1) return
                eventManager.webviewEvent(
                    WebviewEvent(
                        uid,
                        Status.ERROR
                    )
                )
            }

            // Newer callback, where subresource errors and a null error are dropped. Only
            // main-frame failures with a code other than -1 reach the event manager.
            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                error ?: return
                if (request?.isForMainFrame == false) return
                if (error.errorCode == -1) return
                eventManager.webviewEvent(
                    WebviewEvent(
                        uid,
                        Status.ERROR
                    )
                )
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            // The view and callback are stored in the shared holder before FullscreenActivity is
            // launched.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                if (view == null || callback == null) return
                FullscreenHolder.customViewRef = WeakReference(view)
                FullscreenHolder.customViewCallbackRef = WeakReference(callback)
                val intent = Intent(context, FullscreenActivity::class.java)
                context.startActivity(intent)
            }

            // Finishes any recorded fullscreen activity, then clears and nulls all three
            // references so nothing stale is left for the next fullscreen request.
            override fun onHideCustomView() {
                val activity = FullscreenHolder.fullscreenActivityRef?.get()
                activity?.finish() // close fullscreen activity if open

                FullscreenHolder.customViewRef?.clear()
                FullscreenHolder.customViewCallbackRef?.clear()
                FullscreenHolder.fullscreenActivityRef?.clear()

                FullscreenHolder.customViewRef = null
                FullscreenHolder.customViewCallbackRef = null
                FullscreenHolder.fullscreenActivityRef = null
            }
        }
    }


    /**
     * Destroys the WebView, so this view must not be used after dispose.
     */
    override fun dispose() {
        webView.destroy()
    }
}
