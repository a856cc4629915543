/*
 * Builds and owns one WebView with JavaScript enabled, file access on and zoom off, and exposes
 * loading, reloading, script execution and stopping through small wrapper calls.
 * configureWebViewClients routes the callbacks of both the platform WebViewClient and
 * WebChromeClient into one WebViewWrapper.WebViewClient. configureJavascriptInterface exposes a
 * bridge object to page scripts under the fixed name RichieAndroidJSI. The double-tap listener is
 * the state shared by the view subclass, the gesture listener and dispose(): touches reach the
 * GestureDetector only while that listener is set. Console messages are rewritten to a short
 * "[source:line] message" form before they are delivered.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import fi.selbenix.common.utils.DarkModeKt;

public class WebViewWrapper {

    /**
     * Receives messages from page scripts through the RichieAndroidJSI bridge; the second argument
     * is the bridge's key parameter, passed through unchanged.
     */
    public interface JavascriptInterface {
        void messageReceived(String command, String data, String callback);
    }

    /**
     * Single sink for the callbacks of both platform clients once configureWebViewClients is
     * called. Return values go straight back to the WebView.
     */
    public interface WebViewClient {
        void onPageFinished(View view, String url);
        boolean onShowFileChooser (ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams fileChooserParams);
        void onShowCustomView (WebView webView, View view, WebChromeClient.CustomViewCallback callback);
        void onHideCustomView(WebView view);
        void onProgressChanged (View view, int newProgress);
        @SuppressWarnings("deprecation") WebResourceResponse shouldInterceptRequest(WebView webView, String url);
        boolean shouldOverrideUrlLoading(View view, String url);
        void onReceivedError(View webView, int errorCode, String description, String failingUrl);
        void onConsoleMessage(View view, String message);
        void onPageStarted(View view, String url);
        void onPageCommitVisible(WebView view, String url);
    }

    /**
     * Created once in the constructor as either the nested-scroll or the plain subclass, and never
     * replaced.
     */
    private final WebView mWebView;
    /**
     * Used only to shorten console message source paths; when null, the path is split on "/"
     * instead.
     */
    @Nullable private final String mBasePath;
    /**
     * Read on every touch by the view subclass and by the gesture listener, and cleared by
     * dispose().
     */
    @Nullable private DoubleTapListener mDoubleTapListener;

    /**
     * An inner class, so it always reads the wrapper's current listener. The private constructor
     * limits its creation to the wrapper. The tap is consumed only when a listener is present.
     */
    public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

        private DoubleTapGestureListener() {}

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (mDoubleTapListener != null) {
                mDoubleTapListener.onDoubleTap(event);
                return true;
            }
            return false;
        }

    }

    /**
     * Delegates to the full constructor with nested scrolling turned off.
     */
    public WebViewWrapper(@NonNull Context context, @Nullable String basePath) {
        this(context, basePath, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewWrapper(@NonNull Context context, @Nullable String basePath, boolean nestedScrollingEnabled) {
        mBasePath = basePath;

        // Nested scrolling needs its own WebView subclass
        if (nestedScrollingEnabled) {
            mWebView = new NestedScrollWebView(context) {
                // One detector per view instance. It is fed only while a listener is set, so taps
                // made before setDoubleTapListener are never counted toward a double tap.
                private GestureDetector mGestureDetector = new GestureDetector(context, new DoubleTapGestureListener());

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    // Optimization: no need to do anything if the double tap listener is not set
                    if (mDoubleTapListener != null) {
                        mGestureDetector.onTouchEvent(event);
                    }
                    // The WebView's own touch handling always runs, even when a double tap has
                    // just been reported.
                    return super.onTouchEvent(event);
                }
            };
        } else {
            // Same double-tap wiring as the nested-scroll branch, on a plain WebView.
            mWebView = new WebView(context) {
                private GestureDetector mGestureDetector = new GestureDetector(context, new DoubleTapGestureListener());

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    // Optimization: no need to do anything if the double tap listener is not set
                    if (mDoubleTapListener != null) {
                        mGestureDetector.onTouchEvent(event);
                    }
                    return super.onTouchEvent(event);
                }
            };
        }

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(true);
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.setHorizontalScrollBarEnabled(false);

        // Runs after the base settings, and the placeholder chrome client is installed last.
        configureDarkModeSupport(context);
        configureWebChromeClient();
    }

    private void configureDarkModeSupport(@NonNull Context context) {
        // Enable dark rendering for the WebView when dark mode is enabled and the features are supported
        if (DarkModeKt.isDarkModeEnabled(context)) {
            // Each feature is checked on its own, so a WebView that supports only some of them
            // gets a partial setup. When dark mode is off, none of these settings are touched.
            if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
                WebSettingsCompat.setForceDark(mWebView.getSettings(), WebSettings.FORCE_DARK_ON);
            }

            if (WebViewFeature.isFeatureSupported("FORCE_DARK_STRATEGY")) {
                WebSettingsCompat.setForceDarkStrategy(mWebView.getSettings(), 1);
            }

            // The served androidx.webkit predates its ALGORITHMIC_DARKENING feature; the platform has it
            // from API 33 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mWebView.getSettings().setAlgorithmicDarkeningAllowed(true);
            }
        }
    }

    // Installs a default chrome client until configureWebViewClients is called
    private void configureWebChromeClient() {
        // An empty anonymous subclass, which keeps the default WebChromeClient behavior.
        mWebView.setWebChromeClient(new WebChromeClient() {});
    }

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    @SuppressWarnings("unused")
    public void addJavascriptInterface(@NonNull Object object, @NonNull String name) {
        mWebView.addJavascriptInterface(object, name);
    }

    @SuppressLint("AddJavascriptInterface")
    public void configureJavascriptInterface(@NonNull final JavascriptInterface javascriptInterface) {
        // The annotation on messageReceived is what makes it callable from page script. Calling
        // this again registers the new bridge under the same fixed name.
        mWebView.addJavascriptInterface(new WebViewJavascriptInterface() {
            @android.webkit.JavascriptInterface
            @Override
            public void messageReceived(@NonNull String command, @NonNull String key, @NonNull String callback) {
                javascriptInterface.messageReceived(command, key, callback);
            }
        }, "RichieAndroidJSI");
    }

    /**
     * Replaces the placeholder chrome client as well as the page client. A second call replaces
     * both adapters with ones bound to the new sink.
     */
    public void configureWebViewClients(@NonNull final WebViewClient webViewClient) {
        mWebView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webViewClient.onPageFinished(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url){
                webViewClient.onPageCommitVisible(view, url);
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Requests without a URL are left to the WebView itself
                if (null == url) return null;

                return webViewClient.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return webViewClient.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                webViewClient.onReceivedError(webView, errorCode, description, failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webViewClient.onPageStarted(view, url);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Returning true marks the message as handled by the client.
                postConsoleMessage(mWebView, message.message(), message.lineNumber(), message.sourceId(), webViewClient);
                return true;
            }

            @Override
            public void onHideCustomView() {
                // The wrapped WebView is passed rather than any view from the callback;
                // onShowCustomView below does the same.
                webViewClient.onHideCustomView(mWebView);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                webViewClient.onProgressChanged(view, newProgress);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                webViewClient.onShowCustomView(mWebView, view, callback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
                // The WebView argument is dropped. The sink's return value tells the WebView
                // whether the callback will be answered.
                return webViewClient.onShowFileChooser(callback, fileChooserParams);
            }
        });
    }

    /**
     * Stops loading and disables double-tap detection, but the WebView itself stays alive and
     * usable.
     */
    public void dispose() {
        mDoubleTapListener = null;
        mWebView.stopLoading();
    }

    /**
     * Runs the script by loading a javascript: URL and gives no result back; for example, "foo()"
     * becomes loadUrl("javascript:foo()").
     */
    public void evaluateJavascript(@NonNull String javascript) {
        mWebView.loadUrl("javascript:" + javascript);
    }

    public void evaluateJavascript(@NonNull String javascript, @Nullable ValueCallback<String> callback) {
        // The platform call delivers the script's result to the callback, which may be null.
        mWebView.evaluateJavascript(javascript, callback);
    }

    public WebView getView() {
        return mWebView;
    }

    public void loadUrl(@NonNull String url) {
        mWebView.loadUrl(url);
    }

    public void refresh() {
        mWebView.reload();
    }

    public void setDoubleTapListener(@Nullable DoubleTapListener listener) {
        mDoubleTapListener = listener;
    }

    private void postConsoleMessage(@NonNull View webView, @Nullable String message, int lineNumber, String sourceId, @NonNull WebViewClient webViewClient) {
        // Only show the last part of the source path, the full path is very long.
        if (TextUtils.isEmpty(sourceId)) {
            sourceId = "UNKNOWN";
        } else {
            try {
                String[] sourceIdArray;
                if (mBasePath != null) {
                    // split treats the base path as a regular expression. Characters that form an
                    // invalid pattern throw here and are caught below.
                    sourceIdArray = sourceId.split(mBasePath + "/");
                } else {
                    // If there was no defined base path, just use everything after the last / characters. See the exception
                    // catching comment below.
                    sourceIdArray = sourceId.split("/");
                }
                // A source that is just "/" splits into an empty array. The index of -1 then
                // throws, and the full source ID is kept.
                sourceId = sourceIdArray[sourceIdArray.length - 1];
            } catch (Exception ignored) {
                // There is no good reason to throw out of this. At worst, we'll get the full source ID in the console output.
            }
        }
        webViewClient.onConsoleMessage(webView, ("[" + sourceId + ":" + lineNumber + "] " + message));
    }

}
