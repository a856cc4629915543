package fi.almenex.native_webview

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles JavaScript events from the Flowplayer in the WebView.
 * 
 * Maps player events (playing, pause, ended, errors, initialization)
 * to a [Status], forwards it to the event manager on the main thread
 * and updates the player status of the web view.
 */
class FlowplayerEvents(
    customWebView: CustomWebView,
    private val uid: String
) {
    /**
     * Weak, so the script bridge does not keep a detached web view alive; events after it is
     * collected are dropped.
     */
    private val customWebViewRef = WeakReference(customWebView)

    /**
     * Called from JavaScript on a WebView background thread, not the main thread.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        try {
            val json = JSONObject(message)
            val eventType = json.getString("type")

            val customWebView = customWebViewRef.get()
            if (customWebView != null) {

                // Unknown event types map to null and are ignored; both "error" and
                // "failedToInitialize" become ERROR.
                val status: Status? = when (eventType) {
                    "playing" -> Status.PLAYING
                    "ended" -> Status.ENDED
                    "error" -> Status.ERROR
                    "pause" -> Status.PAUSED
                    "initialized" -> Status.IDLE
                    "failedToInitialize" -> Status.ERROR
                    else -> null
                }
                if(status != null) {
                    // The manager is notified on the main thread, while the status update below
                    // runs at once on the bridge thread.
                    Handler(Looper.getMainLooper()).post {
                        val webViewEvent = WebviewEvent(uid, status)
                        customWebView.manager().webviewEvent(webViewEvent)
                    }
                    customWebView.updatePlayerStatus(status)
                }
            }
        } catch (e: JSONException) {
            // Only malformed JSON or a missing "type" field is caught; other exceptions propagate.
            Log.e("FlowplayerEvents", "Failed to parse message: $message", e)
        }
    }
}
