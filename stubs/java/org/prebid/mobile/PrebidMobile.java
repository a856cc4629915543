// Stand-in for the Prebid Mobile SDK's PrebidMobile: keeps the SDK settings and initializes
// without network. Initialization fails when the account id is empty or the server URL is not
// http(s); the result is posted to the main thread like the SDK's. Own code written from the
// project's callers.
package org.prebid.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.prebid.mobile.api.data.InitializationStatus;
import org.prebid.mobile.api.exceptions.InitError;
import org.prebid.mobile.rendering.listeners.SdkInitializationListener;

public final class PrebidMobile {

    public enum LogLevel { DEBUG }

    private static String gmaVersion;
    private static String accountId;
    private static Host host;
    private static boolean debug;
    private static LogLevel logLevel;
    private static volatile boolean initialized;

    private PrebidMobile() {
    }

    /** The Google Mobile Ads SDK version the app runs with. */
    public static void checkGoogleMobileAdsCompatibility(String version) {
        // Only stored here; the SDK also checks the version and logs a warning when it is not
        // supported.
        gmaVersion = version;
    }

    /** The Prebid Server account id. */
    public static void setPrebidServerAccountId(String id) {
        accountId = id;
    }

    /** The Prebid Server host. */
    public static void setPrebidServerHost(Host serverHost) {
        host = serverHost;
    }

    /** Debug requests. */
    public static void setPbsDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    /** Initializes the SDK with the settings given so far and reports the result to listener. */
    public static void initializeSdk(Context context, final SdkInitializationListener listener) {
        final String error;
        if (context == null) {
            error = "Context is null";
        } else if (accountId == null || accountId.isEmpty()) {
            error = "Account id is empty";
        } else if (host == null || host.getHostUrl() == null
                || !(host.getHostUrl().startsWith("https://") || host.getHostUrl().startsWith("http://"))) {
            error = "Prebid Server host URL is not valid";
        } else {
            error = null;
        }
        initialized = error == null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (error == null) {
                    listener.onSdkInit();
                    listener.onInitializationComplete(InitializationStatus.SUCCEEDED);
                } else {
                    listener.onSdkFailedToInit(new InitError(error));
                    listener.onInitializationComplete(InitializationStatus.FAILED);
                }
            }
        });
    }
}
