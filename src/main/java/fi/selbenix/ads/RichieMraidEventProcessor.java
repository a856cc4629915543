package fi.selbenix.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.Nullable;

import fi.selbenix.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries out the messages that ad and overlay scripts send through the web view's JavaScript
 * bridge (RichieAndroidJSI.messageReceived(command, data, callback)). Replies go back to the
 * script by calling the named callback function with one argument.
 * <p>
 * Commands: {@code richie.analyticsevent} (data: a notification object), {@code
 * richie.nativerequest} ({url, options}), {@code richie.getglobalparam} ({key}), {@code
 * richie.setglobalparam} ({key, value, maxAge}), {@code richie.openurl} ({url}), {@code
 * richie.playvideo} ({url}), {@code close}, {@code richie.setconsent} (the consent
 * string), {@code richie.opensignin}, {@code richie.setswipingenabled} ({enabled}) and {@code
 * richie.toast} ({message}).
 * <p>
 * The handlers belong to one web view, so each web view has a processor of its own
 * ({@link #forWebView()}). Messages are carried out on the main thread.
 */
public class RichieMraidEventProcessor {
    static final String OPEN_URL_NOTIFICATION = "fi.selbenix.openUrlNotification";

    public interface CallbackHandler {
        void onCallback(String javascript);
    }

    public interface UrlInterceptor {
        boolean shouldSkipOpeningUrl(String url);
    }

    public interface AppEvents {
        void onClose();

        void onSetConsent(String consent);

        void openSignIn();

        void setSwipingEnabled(boolean enabled);
    }

    public static class ToastPresenter {
        private final Context mContext;

        public ToastPresenter(Context context) {
            mContext = context;
        }

        public void show(String message) {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Nullable private final IAnalyticsLogger mAnalyticsLogger;
    private final KeyValueStore mKeyValueStore;
    private final MraidNativeRequest mNativeRequest;
    private CallbackHandler mCallbackHandler;
    private UrlInterceptor mUrlInterceptor;
    private AppEvents mAppEvents;
    private ToastPresenter mToastPresenter;
    /**
     * Handler on the main looper that moves bridge calls onto the main thread.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * @param analyticsLogger null for web views whose events are not analysed, such as page
     *                        overlays
     */
    RichieMraidEventProcessor(@Nullable IAnalyticsLogger analyticsLogger,
                              KeyValueStore keyValueStore,
                              MraidNativeRequest nativeRequest) {
        mAnalyticsLogger = analyticsLogger;
        mKeyValueStore = keyValueStore;
        mNativeRequest = nativeRequest;
    }

    /** A processor with this one's logger, store and native requests, for another web view. */
    RichieMraidEventProcessor forWebView() {
        return new RichieMraidEventProcessor(mAnalyticsLogger, mKeyValueStore, mNativeRequest);
    }

    public void setCallbackHandler(CallbackHandler callbackHandler) {
        mCallbackHandler = callbackHandler;
    }

    public void setUrlInterceptor(UrlInterceptor urlInterceptor) {
        mUrlInterceptor = urlInterceptor;
    }

    public void setAppEvents(AppEvents appEvents) {
        mAppEvents = appEvents;
    }

    public void setToastPresenter(ToastPresenter toastPresenter) {
        mToastPresenter = toastPresenter;
    }

    public void handleEventMessage(String command, String data, @Nullable String callback,
                                   String adIdentifier, Context context) {
        // The JavaScript bridge calls in on its own thread; web views and toasts take the main one.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The re-posted call runs this method again on the main thread, where this check
            // passes.
            mMainThreadHandler.post(() -> handleEventMessage(command, data, callback, adIdentifier, context));
            return;
        }
        try {
            switch (command) {
                case "richie.analyticsevent":
                    // With no logger, analytics events are dropped silently.
                    if (mAnalyticsLogger == null) return;
                    JSONObject notification = new JSONObject(data);
                    // The identifier is set on this side, and put overwrites any value the script
                    // sent under the same key.
                    notification.put(AnalyticsMraidEventProcessor.AD_IDENTIFIER_KEY, adIdentifier);
                    new AnalyticsMraidEventProcessor(mAnalyticsLogger).processAnalyticsEvent(notification);
                    break;
                case "richie.nativerequest":
                    mNativeRequest.handleNativeRequest(new JSONObject(data),
                            value -> sendCallback(callback, value));
                    break;
                case "richie.getglobalparam":
                    String value = mKeyValueStore.get(new JSONObject(data).getString("key"));
                    // The value is inserted into JavaScript, so it is quoted as a JSON string
                    // literal; ab"c becomes "ab\"c". A missing key replies with the bare literal
                    // null.
                    sendCallback(callback, value != null ? JSONObject.quote(value) : "null");
                    break;
                case "richie.setglobalparam":
                    JSONObject parameter = new JSONObject(data);
                    String key = parameter.getString("key");
                    // A JSON null stores null. The presence of maxAge decides which set overload
                    // runs.
                    String newValue = parameter.isNull("value") ? null : parameter.getString("value");
                    if (parameter.has("maxAge")) {
                        mKeyValueStore.set(key, newValue, parameter.getDouble("maxAge"));
                    } else {
                        mKeyValueStore.set(key, newValue);
                    }
                    break;
                case "richie.openurl":
                    postMraidOpenUrl(new JSONObject(data).getString("url"), adIdentifier, context);
                    break;
                case "richie.playvideo":
                    MraidSystemEvents.playVideo(new JSONObject(data).getString("url"), context);
                    break;
                case "close":
                    // Without AppEvents, close, consent, sign-in and swiping commands are ignored.
                    if (mAppEvents != null) mAppEvents.onClose();
                    break;
                case "richie.setconsent":
                    if (mAppEvents != null) mAppEvents.onSetConsent(data);
                    break;
                case "richie.opensignin":
                    if (mAppEvents != null) mAppEvents.openSignIn();
                    break;
                case "richie.setswipingenabled":
                    if (mAppEvents != null) {
                        mAppEvents.setSwipingEnabled(new JSONObject(data).getBoolean("enabled"));
                    }
                    break;
                case "richie.toast":
                    if (mToastPresenter != null) {
                        mToastPresenter.show(new JSONObject(data).getString("message"));
                    }
                    break;
                default:
                    // Unknown commands are only logged and get no reply.
                    Log.warn("Unknown message: " + command);
                    break;
            }
        } catch (JSONException e) {
            // Only JSONException is caught. A malformed or missing field ends the message with no
            // reply to the script.
            Log.error("Bad data for message " + command, e);
        }
    }

    /**
     * Opens the URL unless the web view's owner takes it, and records the click.
     */
    public void postMraidOpenUrl(String url, String adIdentifier, Context context) {
        // An interceptor that claims the URL stops both the opening and the click event.
        if (mUrlInterceptor != null && mUrlInterceptor.shouldSkipOpeningUrl(url)) {
            return;
        }
        MraidSystemEvents.openUrl(url, null, context);

        // Clicks are recorded only for web views that have a logger.
        if (mAnalyticsLogger == null) return;
        try {
            JSONObject notification = new JSONObject();
            notification.put("notificationType", OPEN_URL_NOTIFICATION);
            notification.put(AnalyticsMraidEventProcessor.AD_IDENTIFIER_KEY, adIdentifier);
            notification.put("url", url);
            new AnalyticsMraidEventProcessor(mAnalyticsLogger).processAnalyticsEvent(notification);
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    private void sendCallback(@Nullable String callback, String argument) {
        // There is no reply without a callback name and handler. The call is built by
        // concatenation, for example cb("x"), so the argument must already be valid JavaScript.
        if (callback == null || callback.isEmpty() || mCallbackHandler == null) return;
        mCallbackHandler.onCallback(callback + "(" + argument + ")");
    }
}
