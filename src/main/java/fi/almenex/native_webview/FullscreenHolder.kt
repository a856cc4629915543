/*
 * Process-wide slots, read by FullscreenActivity, holding weak references to the fullscreen view,
 * its hide callback and the activity.
 */
package fi.almenex.native_webview

import android.app.Activity
import android.view.View
import android.webkit.WebChromeClient
import java.lang.ref.WeakReference

/**
 * Helper to store weak references globally.
 */
object FullscreenHolder {
    var customViewRef: WeakReference<View>? = null
    var customViewCallbackRef: WeakReference<WebChromeClient.CustomViewCallback?>? = null
    var fullscreenActivityRef: WeakReference<Activity>? = null
}
