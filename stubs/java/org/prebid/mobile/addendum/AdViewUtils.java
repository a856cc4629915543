// Stand-in for the Prebid Mobile SDK's AdViewUtils: findPrebidCreativeSize looks in an ad view for
// the WebView that shows the creative and reports that WebView's laid-out size. Own code written
// from the project's callers.
package org.prebid.mobile.addendum;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public final class AdViewUtils {

    public static final int NO_WEBVIEW_FOUND = 1;
    public static final int SIZE_UNKNOWN = 2;

    private AdViewUtils() {
    }

    public static void findPrebidCreativeSize(View adView, PbFindSizeListener listener) {
        WebView webView = findWebView(adView);
        if (webView == null) {
            listener.failure(new PbFindSizeError(NO_WEBVIEW_FOUND, "The ad view holds no WebView"));
        } else if (webView.getWidth() <= 0 || webView.getHeight() <= 0) {
            listener.failure(new PbFindSizeError(SIZE_UNKNOWN, "The creative has no size yet"));
        } else {
            // The SDK reads the size from the creative's HTML; this stub takes the WebView's
            // laid-out size instead.
            listener.success(webView.getWidth(), webView.getHeight());
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public interface PbFindSizeListener {
        void success(int width, int height);

        void failure(PbFindSizeError error);
    }
}
