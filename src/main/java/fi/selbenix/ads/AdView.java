/*
 * Hosts one ad inside a LinearLayout, reading the ad's JSON config off the main thread and then
 * building either a native view or an MRAID web view. configure must come first: it binds the ad,
 * listeners, ad manager and event processor, and starts loading. didAppear and didDisappear then
 * bracket an impression, whose duration is posted through the event processor when the view hides
 * or is detached. With an Activity context, lifecycle helpers turn app backgrounding into
 * disappear/appear pairs and dispose the view if the activity is destroyed first; dispose releases
 * everything and is expected before finalization.
 */
package fi.selbenix.ads;

import static fi.selbenix.common.Assertions.assertTrue;
import static fi.selbenix.common.Log.debug;
import static fi.selbenix.common.Log.error;
import static fi.selbenix.common.Log.warn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;

import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to show a configured ad.
 */
public class AdView extends LinearLayout {
  /**
   * Read from the ad's directory; when loading yields null or the config fails
   * isNativeAdConfigValid, the MRAID web view is used instead.
   */
  private static final String AD_CONFIG_FILE_NAME = "richiead-index.json";
  /**
   * Highest accepted native featureLevel; a config with level 0, or above this value such as 2, is
   * rejected and falls back to MRAID.
   */
  private static final int AD_CONFIG_FEATURE_LEVEL = 1;

  /** Receives web view events for internal use. */
  public interface InternalListener {
    void onEventReceived(String eventName, String data);
    void onConsoleMessage(String message);
    void onLinkClicked(String url);
  }

  /** Notified when the ad has loaded. */
  public interface Listener {
    void onAdLoaded(Ad ad);
  }

  /**
   * Created in configure only for an Activity context, otherwise null; released in dispose.
   */
  private ActivityLifecycleNotifier mActivityLifecycleNotifier;
  private ApplicationLifecycle mApplicationLifecycle;

  private MraidWebViewWrapper mMraidWebViewWrapper;
  /**
   * Whichever of the web view or native view was added; loadAdView sizes it to this view's current
   * bounds.
   */
  private View mContentView;
  private NativeView mNativeView;

  private AdManagerInternal mAdManager;

  /**
   * Set once at the end of dispose; async callbacks check it so work finishing after disposal does
   * nothing.
   */
  private boolean mDisposed;

  /**
   * Non-null only between configure and dispose; a second configure while it is set is refused, so
   * one view shows one ad.
   */
  private Ad mAd;
  private Listener mListener;
  private InternalListener mInternalListener;
  private RichieMraidEventProcessor mEventProcessor;

  /**
   * Reset on each didAppear, so every appear/disappear pair is timed as its own impression.
   */
  private Date mAdImpressionStart;

  /**
   * Set on first appearance and never cleared; dispose runs the did-not-appear callbacks only
   * while it is still false.
   */
  private boolean mAdViewShown;
  private boolean mAdViewVisible;
  /**
   * True while the app is backgrounded after a visible ad was hidden by it, so foregrounding can
   * make the ad appear again.
   */
  private boolean mAdViewVisibleButInBackground;
  /**
   * Gates onAdLoaded and blocks impressions until the content has loaded.
   */
  private boolean mAdViewLoaded;
  /**
   * Once set, impressions are reported as ad_load_failed errors instead.
   */
  private boolean mAdViewLoadFailed;

  private final List<Runnable> mViewDidAppearCallbacks = new ArrayList<>();
  private final List<Runnable> mViewDidDisappearCallbacks = new ArrayList<>();
  private final List<Runnable> mViewDidNotAppearCallbacks = new ArrayList<>();

  public AdView(Context context) {
    super(context);
  }

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AdView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Copies the MRAID resources on the ad manager's executor and only after that finishes loads the
   * web view, skipping the load if the view was disposed in the meantime.
   */
  private void copyMraidAndStartLoading(final Ad ad, final AdManagerInternal adManagerInternal, final MraidWebViewWrapper mraidWebViewWrapper) {
    LegacyAsyncTask.voidAsyncTask(() -> {
      adManagerInternal.copyMraid(ad.getIdentifier(), ad.getContainerDir());
      return null;
    }, () -> {
      if (mDisposed) return null;
      Log.debug("URL: "+ ad.getLocalIndexURL());
      mraidWebViewWrapper.load();
      return null;
    }, adManagerInternal.getExecutor());
  }

  /**
   * Returns null for non-Activity contexts, so automatic disposal on activity destruction exists
   * only for views created with an Activity.
   */
  private ActivityLifecycleNotifier createActivityLifecycleNotifier(Context context) {
    if (context == null || !(context instanceof Activity)) {
      return null;
    }

    return new ActivityLifecycleNotifier((Activity) context) {
      @Override public void onActivityDestroyed() {
        if (mDisposed) return;

        Log.error("Owning activity destroyed, but AdView has not been disposed. Disposing.");
        AdView.this.dispose();
      }
    };
  }

  /**
   * On background a visible ad disappears, posting its impression, and is flagged; on foreground
   * only a flagged ad reappears with a fresh start time, and the flag is cleared either way.
   */
  private ApplicationLifecycle createApplicationLifecycle(Context context) {
    if (context instanceof Activity) {
      return new ApplicationLifecycle(new ApplicationLifecycle.Callbacks() {
        @Override public void onAppToBackground() {
          if (mAdViewVisible) {
            didDisappear();
            mAdViewVisibleButInBackground = true;
          }
        }

        @Override public void onAppToForeground() {
          if (mAdViewVisibleButInBackground) {
            didAppear();
          }
          mAdViewVisibleButInBackground = false;
        }
      });
    }
    return null;
  }

  /**
   * Forwards console, event and link callbacks to the internal listener and leaves the other
   * callbacks as no-ops; the URL is set here but loading starts later in copyMraidAndStartLoading.
   */
  private MraidWebViewWrapper createMraidWebView(final Ad ad, RichieMraidEventProcessor eventProcessor) {
    final MraidWebViewWrapper mraidWebViewWrapper = new MraidWebViewWrapper(getContext(), eventProcessor, ad, false);
    mraidWebViewWrapper.getWebView().setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    mraidWebViewWrapper.setListener(new MraidWebViewWrapper.Listener() {
      @Override public void onConsoleMessage(String message) {
        if (mInternalListener != null) {
          mInternalListener.onConsoleMessage(message);
        }
      }

      @Override public void onClose() {
        // no-op
      }

      @Override public void onHideCustomView(WebView view) {
        // no-op
      }

      @Override public void onOpenSignIn() {
        // no-op
      }

      @Override public void onPageCommitVisible(WebView view, String url) {
        // no-op
      }

      @Override public void onProgressChanged(WebView view, int newProgress) {
        // no-op
      }

      @Override public void onSetConsent(String consent) {
        // no-op
      }

      @Override public void onSetSwipingEnabled(boolean enabled) {
        // no-op
      }

      @Override
      public void onShowCustomView(WebView view, View customView, WebChromeClient.CustomViewCallback customViewCallback) {
        // no-op
      }

      @Override public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        return false;  // no-op
      }

      @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return null;  // no-op
      }

      @Override public void onEventReceived(String eventName, String data) {
        Log.debug(eventName + ", " + data);
        if (mInternalListener != null) {
          mInternalListener.onEventReceived(eventName, data);
        }
      }

      @Override public void onLinkClicked(String url) {
        if (mInternalListener != null) {
          mInternalListener.onLinkClicked(url);
        }
      }

      @Override public void onWebViewLoadFailed(int errorCode, String description, String failingUrl) {
        Log.debug("");
        // Only records the failure; postImpression later turns the impression into an error event.
        mAdViewLoadFailed = true;
      }

      @Override public boolean contentInterceptedByClient(String urlString) {
        return false;
      }

      @Override public boolean skipOverrideUrlLoading(View view, String urlString) {
        return false;
      }

      @Override public void onWebViewLoaded(boolean fromCache) {
        Log.debug("");

        if (mDisposed) return;

        // Because a cached load clears the flag, the wrapper's didAppear and onAdLoaded fire again
        // even when an earlier load already set it.
        if (fromCache) {
          // A prerendered page resets the loaded flag.
          mAdViewLoaded = false;
        }

        // If the view is already visible, let the wrapper know that it has appeared.
        if (mAdViewVisible && !mAdViewLoaded) {
          mraidWebViewWrapper.didAppear();
        }

        // onAdLoaded is only called the first time the ad is loaded.
        if (!mAdViewLoaded && mListener != null) {
          mListener.onAdLoaded(mAd);
        }
        mAdViewLoaded = true;
      }
    });
    mraidWebViewWrapper.setUrl(ad.getLocalIndexURL());
    return mraidWebViewWrapper;
  }

  /**
   * The native path counts as loaded as soon as the view is added, so onAdLoaded fires
   * synchronously here; its link clicks go through onNativeViewLinkClicked.
   */
  private void createNativeView(JSONObject nativeAdConfig, Executor executor, final Ad ad) {
    NativeView.Listener listener = new NativeView.Listener() {
      @Override public void onLinkClicked(String url) {
        AdView.this.onNativeViewLinkClicked(url);
      }
    };
    mNativeView = new NativeView(getContext(), ad, nativeAdConfig, listener, executor);
    mNativeView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    addView(mNativeView);
    mContentView = mNativeView;

    if (!mAdViewLoaded && mListener != null) {
      mListener.onAdLoaded(mAd);
    }
    mAdViewLoaded = true;
  }

  /**
   * The web view is added before loading starts; the loaded flag waits for onWebViewLoaded.
   */
  private void createMraidWebView(Ad ad, RichieMraidEventProcessor richieMraidEventProcessor, AdManagerInternal adManagerInternal) {
    mMraidWebViewWrapper = createMraidWebView(ad, richieMraidEventProcessor);
    addView(mMraidWebViewWrapper.getWebView());
    mContentView = mMraidWebViewWrapper.getWebView();
    copyMraidAndStartLoading(ad, adManagerInternal, mMraidWebViewWrapper);
  }

  /**
   * Seconds with a fraction, e.g. a start 1500 ms ago gives "1.5"; "0" when didAppear has not run.
   */
  private String getImpressionDurationAsString() {
    String duration = "0";
    if (mAdImpressionStart != null) {
      duration = String.valueOf((new Date().getTime() - mAdImpressionStart.getTime()) / 1000.0);
    }
    return duration;
  }

  /**
   * Rejects a null config, a missing or non-integer featureLevel (getInt throws JSONException),
   * level 0 or above AD_CONFIG_FEATURE_LEVEL, and a config without "layers"; each rejection is
   * logged.
   */
  private static boolean isNativeAdConfigValid(JSONObject nativeAdConfig) {
    if (nativeAdConfig == null) {
      error("Missing native ad config.");
      return false;
    }
    try {
      int featureLevel = nativeAdConfig.getInt("featureLevel");
      if (featureLevel == 0 || featureLevel > AD_CONFIG_FEATURE_LEVEL) {
        error("Native ad feature level " + featureLevel + " not supported");
        return false;
      }
      if (!nativeAdConfig.has("layers")) {
        error("Native ad layers config is missing.");
        return false;
      }
    } catch (JSONException e) {
      error("Bad native ad config.");
      return false;
    }
    return true;
  }

  /**
   * Both steps run through LegacyAsyncTask on the ad manager's executor, and each returns early if
   * dispose ran first.
   */
  private void loadAdView(AdManagerInternal adManagerInternal, Ad ad, RichieMraidEventProcessor richieMraidEventProcessor) {
    // Read the native config off the main thread, then build either a native or an MRAID view.
    LegacyAsyncTask.asyncTask(() -> {
      if (mDisposed) return null;
      Log.verbose("Loading native ad config from disk.");
      return loadNativeAdConfig(ad);
    }, nativeAdConfig -> {
      if (mDisposed) return null;

      // Testing null first means a missing config goes straight to MRAID without
      // isNativeAdConfigValid logging it as an error.
      if (nativeAdConfig != null && isNativeAdConfigValid(nativeAdConfig)) {
        createNativeView(nativeAdConfig, adManagerInternal.getExecutor(), ad);
        setBackgroundColor(Color.BLACK);
      } else {
        createMraidWebView(ad, richieMraidEventProcessor, adManagerInternal);
        setBackgroundColor(Color.WHITE);
      }

      // Forces an immediate exact measure and layout at this view's current width and height
      // instead of waiting for the next layout pass.
      if (mContentView != null) {
        mContentView.setBackgroundColor(Color.TRANSPARENT);
        mContentView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        mContentView.layout(0, 0, getWidth(), getHeight());
      }
      return null;
    }, adManagerInternal.getExecutor());
  }

  private static JSONObject loadNativeAdConfig(Ad ad) {
    File configFile = new File(ad.getDir(), AD_CONFIG_FILE_NAME);
    return Helpers.loadJsonObject(configFile);
  }

  /**
   * Native link clicks are posted as MRAID open-url events; they are dropped before configure or
   * after dispose.
   */
  private void onNativeViewLinkClicked(String url) {
    if (mEventProcessor != null && mAd != null) {
      mEventProcessor.postMraidOpenUrl(url, mAd.getIdentifier(), getContext());
    }
  }

  /**
   * Reports the failed load as an analytics error tagged ad_load_failed, carrying the impression
   * duration and ad id.
   */
  private void postError() {
    if (mAdManager == null || mAd == null) {
      error("AdView has not been configured.");
      return;
    }

    try {
      JSONArray tags = new JSONArray()
          .put("ad_load_failed");

      JSONObject attributes = new JSONObject();
      String impressionDuration = getImpressionDurationAsString();
      attributes.put("duration", impressionDuration);
      attributes.put("adID", mAd.getIdentifier());

      mAdManager.addErrorAnalyticsEvent(tags, attributes);
    } catch (JSONException e) {
      error(e);
    }
  }

  /**
   * Posts only after didAppear has started timing and the content has loaded without failure; a
   * failed load posts an error instead.
   */
  private void postImpression(String adIdentifier) {
    Log.debug("");

    if (mAdImpressionStart == null) {
      warn("didAppear hasn't been called!");
      return;
    }

    if (!mAdViewLoaded) {
      Log.debug("Ad hasn't been loaded yet. Has configure() been called?");
      return;
    }

    if (mAdViewLoadFailed) {
      Log.debug("Loading the ad view has failed, not posting impression.");
      postError();
      return;
    }

    if (mEventProcessor == null) {
      error("AdView has not been configured.");
      return;
    }

    String duration = getImpressionDurationAsString();
    // Built by concatenation with the duration unquoted as a number, e.g.
    // {"notificationType":"impression","duration":1.5}.
    String attributes = "{\"notificationType\":\"impression\",\"duration\":" + duration + "}";

    mEventProcessor.handleEventMessage("richie.analyticsevent", attributes, null, adIdentifier, getContext());
  }

  /**
   * Add callback that should be triggered when the ad view actually becomes visible.
   *
   * @param viewDidAppear the callback that will be triggered when the ad view appears
   */
  public void addViewDidAppearCallback(Runnable viewDidAppear) {
    // Runs on each didAppear, not only the first; the list is cleared by dispose.
    mViewDidAppearCallbacks.add(viewDidAppear);
  }

  /**
   * Add callback that should be triggered when the ad view actually becomes invisible.
   *
   * @param viewDidDisappear the callback that will be triggered when the ad view disappears
   */
  public void addViewDidDisappearCallback(Runnable viewDidDisappear) {
    mViewDidDisappearCallbacks.add(viewDidDisappear);
  }

  /**
   * Add callback that should be triggered when the ad view never appeared.
   *
   * @param viewDidNotAppear the callback that will be triggered when the ad view doesn't appear
   */
  public void addViewDidNotAppearCallback(Runnable viewDidNotAppear) {
    // Runs from dispose only if the view never appeared.
    mViewDidNotAppearCallbacks.add(viewDidNotAppear);
  }

  /** Configures the view with the flight's ad and registers it with the slot ad. */
  public void configure(SlotAdFlight slotAdFlight, Listener adListener) {
    // Registration happens after configure so the slot ad sees a view that already has its ad
    // manager.
    configure(slotAdFlight.getAd(), adListener);
    // mAdManager is still null when the inner configure returned early on a disposed view, so
    // registration is skipped.
    if (mAdManager == null) {
      error("AdView has not been configured.");
      return;
    }
    assertTrue(mAdManager != null);
    mAdManager.registerAdViewWithSlotAd(this, slotAdFlight);
  }

  /** Configures the view to show the given ad. */
  public void configure(Ad ad, Listener listener) {
    configure(ad, listener, null);
  }

  public void configure(Ad ad, Listener listener, InternalListener internalListener) {
    if (mDisposed) {
      error("Ad view has been disposed.");
      return;
    }

    if (mAd != null) {
      error("An ad view is currently not reusable, please create a new one.");
      return;
    }

    // Both helpers depend on the context being an Activity and are null otherwise.
    mActivityLifecycleNotifier = createActivityLifecycleNotifier(getContext());
    mApplicationLifecycle = createApplicationLifecycle(getContext());

    // The ad supplies the manager whose executor and event processor serve all later loading and
    // reporting.
    mAdManager = ad.getAdManagerInternal();

    mAd = ad;
    mListener = listener;
    mInternalListener = internalListener;
    mEventProcessor = mAdManager.getEventProcessor();

    loadAdView(mAdManager, mAd, mEventProcessor);
  }

  /** Marks the ad view visible and starts timing the impression. */
  public void didAppear() {
    Log.debug("");

    if (mDisposed) {
      error("Ad view has been disposed.");
      return;
    }

    // A repeated call is ignored so the running impression's start time is not reset.
    if (mAdViewVisible) {
      Log.debug("Ad view has already been marked visible.");
      return;
    }

    if (mAd == null) {
      error("AdView has not been configured.");
      return;
    }

    if (mMraidWebViewWrapper != null) {
      mMraidWebViewWrapper.didAppear();
    }

    // Callbacks run after the state is updated, so they observe the view as visible.
    mAdImpressionStart = new Date();
    mAdViewVisible = true;
    mAdViewShown = true;

    for (Runnable viewDidAppear : mViewDidAppearCallbacks) {
      viewDidAppear.run();
    }
  }

  /** Marks the ad view hidden and posts the impression. */
  public void didDisappear() {
    Log.debug("");

    if (mDisposed) {
      error("Ad view has been disposed.");
      return;
    }

    if (!mAdViewVisible) {
      Log.debug("Ad view is not visible.");
      return;
    }

    if (mAd == null) {
      error("AdView has not been configured.");
      return;
    }

    if (mMraidWebViewWrapper != null) {
      mMraidWebViewWrapper.didDisappear();
    }

    // Each visible period posts exactly one impression before the visible flag is cleared and
    // callbacks run.
    postImpression(mAd.getIdentifier());

    mAdViewVisible = false;

    for (Runnable viewDidDisappear : mViewDidDisappearCallbacks) {
      viewDidDisappear.run();
    }
  }

  public void dispose() {
    Log.debug("");

    if (mDisposed) {
      error("Ad view has been disposed.");
      return;
    }

    // A view that has not been configured returns here and is not marked disposed.
    if (mAd == null) {
      error("AdView has not been configured.");
      return;
    }

    // Must run before the callback lists are cleared below.
    if (!mAdViewShown) {
      for (Runnable viewDidNotAppear : mViewDidNotAppearCallbacks) {
        viewDidNotAppear.run();
      }
    }

    if(mMraidWebViewWrapper != null) {
      mMraidWebViewWrapper.dispose();
      mMraidWebViewWrapper = null;
    }
    if (mNativeView != null) {
      mNativeView.dispose();
      mNativeView = null;
    }
    if (mActivityLifecycleNotifier != null) {
      mActivityLifecycleNotifier.stopListeningForActivityLifecycleCallbacks();
      mActivityLifecycleNotifier = null;
    }
    if (mApplicationLifecycle != null) {
      mApplicationLifecycle.stopListeningForApplicationLifecycleCallbacks();
      mApplicationLifecycle = null;
    }

    mEventProcessor = null;
    mAdManager = null;

    mListener = null;
    mAd = null;

    mViewDidAppearCallbacks.clear();
    mViewDidDisappearCallbacks.clear();
    mViewDidNotAppearCallbacks.clear();

    // Set last; every later call to configure, didAppear, didDisappear or dispose logs an error
    // and returns.
    mDisposed = true;
  }

  /**
   * Throws when the view was never disposed; the runtime ignores exceptions thrown from finalize,
   * so this only surfaces as a failure signal.
   */
  @Override public void finalize() throws Throwable {
    try {
      if (!mDisposed) {
        throw new IllegalStateException("Ad view has not been disposed properly!");
      }
    } finally {
      super.finalize();
    }
  }

  /**
   * Only the MRAID path has a wrapper; null for native ads, before loading, or after dispose.
   */
  public WebViewWrapper getWebViewWrapper() {
    if (mMraidWebViewWrapper != null) {
      return mMraidWebViewWrapper.getWebViewWrapper();
    }
    return null;
  }

  @Override public void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (mDisposed) return;

    if (mAd == null) {
      error("AdView has not been configured.");
      return;
    }

    // Post the impression if the view was still visible when detached.
    if (mAdViewVisible) {
      postImpression(mAd.getIdentifier());
      mAdViewVisible = false;
    }
  }
}
