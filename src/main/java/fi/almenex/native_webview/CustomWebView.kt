/*
 * Hosts web content and, for FLOWPLAYER content, pauses and resumes playback as the view leaves
 * and re-enters the screen. The full constructor stores the options and runs setup, which
 * registers a JavaScript bridge and a layout listener; onDetachedFromWindow removes both again.
 * Each layout pass triggers a throttled visibility check that calls the page's playVideo or
 * pauseVideo. Bridge events feed updatePlayerStatus, which tracks whether a pause came from the
 * user or from going off screen.
 */
package fi.almenex.native_webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.ViewTreeObserver
import android.webkit.WebView

@SuppressLint("SetJavaScriptEnabled")
class CustomWebView : WebView {
    private lateinit var type: ContentType
    private var uid: String = ""
    private var autoPlay: Boolean = false
    private var loop: Boolean = false
    /**
     * Set just before an automatic pause and cleared by the next status update.
     */
    private var pausedDueToInvisibility: Boolean = false
    /**
     * Blocks automatic resume after a pause the user caused.
     */
    private var pausedByUser: Boolean = false
    private var isWebViewVisible = true
    
    private val visibilityCheckDelay: Long = 200
    private var lastVisibilityCheckTime: Long = 0
    
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        checkVisibility()
    }
    
    private var playerStatus: Status = Status.IDLE

    constructor(context: android.content.Context) : super(context)

    constructor(
        context: android.content.Context,
        autoPlay: Boolean = false,
        loop: Boolean = false,
        type: ContentType,
        uid: String
    ) : this(context) {
        this.autoPlay = autoPlay
        this.loop = loop
        this.type = type
        this.uid = uid
        initCustomWebView()
    }
    
    private fun checkVisibility() {
        val currentTime = System.currentTimeMillis()
        // Ignores calls within 200 ms of the last accepted one, e.g. after a check at 1000 ms a
        // call at 1150 ms returns at once.
        if (currentTime - lastVisibilityCheckTime < visibilityCheckDelay) return
        lastVisibilityCheckTime = currentTime
        val rect = Rect()
        val isVisible = getGlobalVisibleRect(rect) && rect.height() > 0 && rect.width() > 0
        // Acts only on a change, so repeated layouts while the view stays visible do nothing.
        if (isVisible != isWebViewVisible) {
            isWebViewVisible = isVisible
            if (isVisible) {
                // Resumes after an automatic pause unless the user paused, always when looping, or
                // with autoPlay when paused but not by the user.
                if (pausedDueToInvisibility && !pausedByUser) {
                    playVideoInWebView()
                } else if (loop) {
                    playVideoInWebView()
                } else if (autoPlay && playerStatus == Status.PAUSED && !pausedByUser) {
                    playVideoInWebView()
                }
            }
            else if (playerStatus == Status.PLAYING) {
                // Set before pausing so that the PAUSED event which follows is not recorded as a
                // user pause.
                pausedDueToInvisibility = true
                pauseVideoInWebView()
            }
        }
    }

    private fun initCustomWebView() {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        setLayerType(LAYER_TYPE_NONE, null)
        if (this.type == ContentType.FLOWPLAYER) {
            addJavascriptInterface(FlowplayerEvents(this, this.uid), "FlowplayerEvent")
            viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    private fun pauseVideoInWebView() {
        post {
            evaluateJavascript("pauseVideo();", null)
        }
    }

    private fun playVideoInWebView() {
        post {
            evaluateJavascript("playVideo();", null)
        }
    }

    fun manager(): NativeWebViewEventManager {
        return NativeWebViewEventManager.getInstance()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (this.type == ContentType.FLOWPLAYER) {
            removeJavascriptInterface("FlowplayerEvent")
            viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        }
    }
    
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Keeps ancestors from intercepting the gesture so the page gets the whole touch sequence.
        performClick()
        parent.requestDisallowInterceptTouchEvent(true)
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }
    
    fun updatePlayerStatus(status: Status) {
        playerStatus = status
        if (status == Status.PAUSED && !pausedDueToInvisibility) {
            pausedByUser = true
        } else if (status == Status.PLAYING) {
            pausedByUser = false
        }
        // Cleared on every update, so the flag only shapes the first status after an automatic
        // pause.
        pausedDueToInvisibility = false
    }
}
