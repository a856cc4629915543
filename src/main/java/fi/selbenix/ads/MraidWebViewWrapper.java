/*
 * Hosts ad content in a web view, routing messages from page JavaScript to a
 * RichieMraidEventProcessor and passing page, chrome and navigation callbacks on to an optional
 * Listener. The last constructor registers this object as the processor's callback handler, URL
 * interceptor and app-events sink, then wires the JavaScript bridge and web view client. The
 * visibility calls and page-finished handling share the mWebViewLoaded, mVisible and
 * mPendingDidAppearEvent flags, so the visibility script is sent only after the ad-loaded script.
 * Links are routed by scheme to the listener, the event processor or system handlers.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;

public class MraidWebViewWrapper implements RichieMraidEventProcessor.CallbackHandler, RichieMraidEventProcessor.UrlInterceptor, RichieMraidEventProcessor.AppEvents {
    @NonNull private final Context mContext;
    @NonNull private final WebViewWrapper mWebViewWrapper;
    @Nullable private final Ad mAd;
    @NonNull private final RichieMraidEventProcessor mEventProcessor;
    private Listener mListener;
    private String mUrl;
    /**
     * Set false when a page starts loading and true in onPageFinished just before the adWasLoaded
     * script is sent; the visibility scripts wait for it.
     */
    private boolean mWebViewLoaded;
    private boolean mVisible;
    /**
     * Records a didAppear that arrived before the page loaded, so onPageFinished can replay it;
     * didDisappear clears it.
     */
    private boolean mPendingDidAppearEvent = false;
    /**
     * Capability list built on first use by getMraidDeviceCapabilities and reused after that.
     */
    private String mMraidDeviceCapabilities;

    public MraidWebViewWrapper(@NonNull Context context, @NonNull KeyValueStore keyValueStore, @NonNull IUrlDownloadQueue downloadQueue) {
        // No ad, no toast presenter and a non-integrated web view.
        this(context, new RichieMraidEventProcessor(null, keyValueStore, new MraidNativeRequest(downloadQueue)), null, false);
    }

    public MraidWebViewWrapper(@NonNull Context context, @NonNull KeyValueStore keyValueStore, @NonNull IUrlDownloadQueue downloadQueue, boolean useIntegratedWebView) {
        this(context, new RichieMraidEventProcessor(null, keyValueStore, new MraidNativeRequest(downloadQueue)), null, useIntegratedWebView);
        // Only this constructor installs a toast presenter; mEventProcessor has already been
        // assigned by the delegated constructor.
        mEventProcessor.setToastPresenter(new RichieMraidEventProcessor.ToastPresenter(context));
    }

    public MraidWebViewWrapper(@NonNull Context context, @NonNull RichieMraidEventProcessor eventProcessor, @Nullable Ad ad, boolean useIntegratedWebView) {
        mContext = context;
        mEventProcessor = eventProcessor;
        eventProcessor.setCallbackHandler(this);
        eventProcessor.setUrlInterceptor(this);
        eventProcessor.setAppEvents(this);
        String webViewCache = null;
        // With an ad, the directory that holds its local index file becomes the web view cache
        // path, so an index at /data/ad/index.html gives /data/ad; with no ad, null is passed.
        if (ad != null) {
            File index = ad.getLocalIndex();
            webViewCache = index.getParent();
        }
        mWebViewWrapper = WebViewWrapperFactory.INSTANCE.webViewWrapper(context, webViewCache, useIntegratedWebView);
        mAd = ad;
        // Must run after mWebViewWrapper is assigned, because it installs the bridge and client on
        // that wrapper.
        configureWebView();
    }

    public void dispose() {
        // The listener is cleared before the wrapper is disposed, so any callback that comes in
        // afterwards finds no listener and is dropped.
        mListener = null;
        mWebViewWrapper.dispose();
    }

    @Nullable public String getUrl() {
        return mUrl;
    }

    public void setUrl(@Nullable String url) {
        mUrl = url;
    }

    public WebView getWebView() {
        return mWebViewWrapper.getView();
    }

    public WebViewWrapper getWebViewWrapper() {
        return mWebViewWrapper;
    }

    public void load() {
        // setUrl must be called first; otherwise nothing loads and only a warning is logged.
        if (mUrl == null) {
            Log.warn("url is null");
            return;
        }

        mWebViewWrapper.loadUrl(mUrl);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setDoubleTapListener(DoubleTapListener listener) {
        mWebViewWrapper.setDoubleTapListener(listener);
    }

    public void didAppear() {
        // A repeated didAppear while visible sends nothing. Before load, it is queued and mVisible
        // stays false.
        if (mVisible) return;

        if (!mWebViewLoaded) {
            Log.debug("Web view hasn't been loaded yet.");
            mPendingDidAppearEvent = true;
            return;
        }

        evaluateAdBecameVisible();
        mPendingDidAppearEvent = false;
        mVisible = true;
    }

    public void didDisappear() {
        // Cleared first, so an appear followed by a disappear before load ends with no script
        // sent. If mVisible is true but a reload has reset mWebViewLoaded, no script is sent and
        // mVisible stays true.
        mPendingDidAppearEvent = false;
        if (!mVisible) return;

        if (!mWebViewLoaded)  {
            Log.debug("Web view hasn't been loaded yet.");
            return;
        }

        evaluateAdWasDismissed();
        mVisible = false;
    }

    public void evaluateJavascript(String javascript) {
        mWebViewWrapper.evaluateJavascript(javascript);
    }

    public void evaluateJavascript(String javascript, @NonNull ValueCallback<String> callback) {
        mWebViewWrapper.evaluateJavascript(javascript, callback);
    }

    private void configureJavascriptInterface() {
        mWebViewWrapper.configureJavascriptInterface((messageType, action, payload) -> {
            // Each page message goes to the processor with the ad identifier, which is empty when
            // there is no ad. The listener then learns only the type and action.
            mEventProcessor.handleEventMessage(messageType, action, payload, getAdIdentifier(), mContext);

            if (mListener != null) {
                mListener.onEventReceived(messageType, action);
            }
        });
    }

    private void configureWebView() {
        configureJavascriptInterface();
        configureWebViewClient();
    }

    private void configureWebViewClient() {
        WebViewWrapper.WebViewClient webViewClient = new WebViewWrapper.WebViewClient() {
            @Override
            public void onConsoleMessage(View view, String message) {
                Log.debug(message);

                if (mListener != null) {
                    mListener.onConsoleMessage(message);
                }
            }

            public void onHideCustomView(WebView view) {
                if (mListener != null) {
                    mListener.onHideCustomView(view);
                }
            }

            public void onPageCommitVisible(WebView view, String url) {
                if (mListener != null) {
                    mListener.onPageCommitVisible(view, url);
                }
            }

            public void onPageFinished(View view, String url) {
                MraidWebViewWrapper.this.onPageFinished(url);
            }

            public void onPageStarted(View view, String url) {
                // Resetting the flag makes the next onPageFinished send adWasLoaded again for the
                // new page.
                mWebViewLoaded = false;
            }

            public void onProgressChanged(View view, int progress) {
                if (mListener != null) {
                    mListener.onProgressChanged((WebView)view, progress);
                }
            }

            public void onReceivedError(View view, int code, String description, String failingUrl) {
                Log.error("Error code: " + code + ", description: '" + description + "', failingUrl: " + failingUrl);

                if (mListener != null) {
                    mListener.onWebViewLoadFailed(code, description, failingUrl);
                }
            }

            public void onShowCustomView(WebView view, View customView, WebChromeClient.CustomViewCallback callback) {
                if (mListener != null) {
                    mListener.onShowCustomView(view, customView, callback);
                }
            }

            public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                if (mListener != null) {
                    return mListener.onShowFileChooser(filePathCallback, fileChooserParams);
                }

                // With no listener, the file chooser request is declined.
                return false;
            }

            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (mListener != null) {
                    return mListener.shouldInterceptRequest(view, url);
                }

                // Returning null lets the web view fetch the resource itself.
                return null;
            }

            public boolean shouldOverrideUrlLoading(View view, String url) {
                // The listener can opt out of routing; returning false lets the web view load the
                // URL itself.
                if (mListener != null && mListener.skipOverrideUrlLoading(view, url)) {
                    return false;
                }

                return MraidWebViewWrapper.this.shouldOverrideUrlLoading(view, url);
            }
        };

        mWebViewWrapper.configureWebViewClients(webViewClient);
    }

    private void evaluateAdBecameVisible() {
        mWebViewWrapper.evaluateJavascript("richie.sdk.adBecameVisible()");
    }

    private void evaluateAdWasDismissed() {
        mWebViewWrapper.evaluateJavascript("richie.sdk.adWasDismissed()");
    }

    private String getAdIdentifier() {
        return mAd != null ? mAd.getIdentifier() : "";
    }

    private String getMraidDeviceCapabilities() {
        // Builds a comma-separated list of quoted names. For example, a hardware-accelerated phone
        // with no calendar handler gives 'storePicture','sms','tel','inlineVideo'. The result is
        // cached, so a later change in acceleration or installed apps is not picked up.
        if (mMraidDeviceCapabilities != null) return mMraidDeviceCapabilities;

        String capabilities = "'storePicture'";

        final PackageManager pm = mContext.getPackageManager();
        if (pm != null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            capabilities += ",'sms','tel'";
        }

        // Calendar is listed only if some activity can handle inserting into calendar events.
        final Intent calendarIntent = new Intent(Intent.ACTION_INSERT);
        calendarIntent.setData(CalendarContract.Events.CONTENT_URI);
        if (Helpers.isIntentAvailable(mContext, calendarIntent)) {
            capabilities += ",'calendar'";
        }

        if (mWebViewWrapper.getView().isHardwareAccelerated()) {
            capabilities += ",'inlineVideo'";
        }

        mMraidDeviceCapabilities = capabilities;
        return capabilities;
    }

    private void onPageFinished(String url) {
        Log.debug(url);

        boolean cachedAd = false;
        // file: pages always resend adWasLoaded and report fromCache true. Other pages send it
        // only on the first finish after a page start.
        if (url.startsWith("file:")) {
            mWebViewLoaded = false;
            cachedAd = true;
        }

        if (!mWebViewLoaded) {
            String capabilities = getMraidDeviceCapabilities();
            Log.debug("Capabilities: " + capabilities);

            mWebViewLoaded = true;

            // With capabilities 'storePicture','calendar', this evaluates
            // richie.sdk.adWasLoaded({supports:['storePicture','calendar']}).
            mWebViewWrapper.evaluateJavascript("richie.sdk.adWasLoaded({supports:[" + capabilities + "]})");

            if (mPendingDidAppearEvent) {
                // Replays a queued didAppear now that mWebViewLoaded is true, so the visibility
                // script follows the load script.
                didAppear();
            }
        }

        // The listener hears about every finish, including ones that did not resend adWasLoaded.
        if (mListener != null) {
            mListener.onWebViewLoaded(cachedAd);
        }
    }

    private static String parseRichieModalBrowserScheme(String url) {
        String httpsPrefix = "richie-modal-browser" + "-https" + "://";
        String httpPrefix = "richie-modal-browser" + "-http" + "://";
        String defaultPrefix = "richie-modal-browser" + "://";
        String prefixMatch = null;
        String protocol = null;

        if (url.startsWith(httpsPrefix)) {
            prefixMatch = httpsPrefix;
            protocol = "https";
        } else if (url.startsWith(httpPrefix)) {
            prefixMatch = httpPrefix;
            protocol = "http";
        } else if (url.startsWith(defaultPrefix)) {
            prefixMatch = defaultPrefix;
            protocol = "http";
        }

        String uri = null;
        if (prefixMatch != null) {
            uri = protocol + "://" + url.replace(prefixMatch, "");
        }
        return uri;
    }

    private boolean shouldOverrideUrlLoading(View view, String url) {
        // Custom-scheme links go to the listener and to the processor's open-URL handling and are
        // always consumed, before any interception check.
        String mBrowserUrl = parseRichieModalBrowserScheme(url);
        if (mBrowserUrl != null) {
            if (mListener != null) {
                mListener.onLinkClicked(mBrowserUrl);
            }

            mEventProcessor.postMraidOpenUrl(mBrowserUrl, getAdIdentifier(), mContext);
            return true;
        }

        // mailto and sms go to the system URL opener, tel and voicemail go to the dialer, and all
        // are consumed.
        if (url.startsWith("mailto:")) {
            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }

        if (url.startsWith("tel:") || url.startsWith("voicemail:")) {
            MraidSystemEvents.openPhoneDialer(url, view.getContext());
            return true;
        }

        if (url.startsWith("sms:")) {
            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }

        // The client interception check applies only to URLs that none of the schemes above
        // matched.
        boolean skipOpeningUrl = mListener != null && mListener.contentInterceptedByClient(url);
        if (skipOpeningUrl) return true;

        // http and https links are announced to the listener and opened outside the web view. Any
        // other scheme returns false and loads inside it.
        if (url.startsWith("http:") || url.startsWith("https:")) {
            if (mListener != null) {
                mListener.onLinkClicked(url);
            }
            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }

        return false;
    }

    // implement CallbackHandler
    @Override
    public void onCallback(String value) {
        // Results from the event processor are sent back into the page as JavaScript.
        mWebViewWrapper.evaluateJavascript(value);
    }

    @Override
    public boolean shouldSkipOpeningUrl(String url) {
        // Uses the same listener check as http links, which lets the processor honor client
        // interception when it opens URLs.
        return mListener != null && mListener.contentInterceptedByClient(url);
    }

    // implement AppEvents
    @Override
    public void onClose() {
        // App events are forwarded to the listener and silently dropped when none is set.
        if (mListener != null) {
            mListener.onClose();
        }
    }

    @Override
    public void onSetConsent(String message) {
        if (mListener != null) {
            mListener.onSetConsent(message);
        }
    }

    @Override
    public void openSignIn() {
        if (mListener != null) {
            mListener.onOpenSignIn();
        }
    }

    @Override
    public void setSwipingEnabled(boolean enabled) {
        if (mListener != null) {
            mListener.onSetSwipingEnabled(enabled);
        }
    }

    public void refresh() {
        mWebViewWrapper.refresh();
    }

    /**
     * Returning true from skipOverrideUrlLoading hands the URL to the web view unrouted. Returning
     * true from contentInterceptedByClient consumes the URL without opening it.
     * shouldInterceptRequest may return null to let the web view load normally.
     */
    public interface Listener {
        void onClose();
        void onSetSwipingEnabled(boolean value);
        void onEventReceived(String messageType, String action);
        void onConsoleMessage(String msg);
        boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
        void onShowCustomView(WebView view, View customView, WebChromeClient.CustomViewCallback callback);
        void onHideCustomView(WebView view);
        void onProgressChanged(WebView view, int progress);
        void onPageCommitVisible(WebView view, String url);
        WebResourceResponse shouldInterceptRequest(WebView view, String url);
        boolean skipOverrideUrlLoading(View view, String url);
        void onWebViewLoaded(boolean fromCache);
        void onWebViewLoadFailed(int code, String description, String failingUrl);
        boolean contentInterceptedByClient(String url);
        void onLinkClicked(String url);
        void onSetConsent(String value);
        void onOpenSignIn();
    }
}
