/*
 * Shows the view held in FullscreenHolder in fullscreen with sensor-driven orientation, finishing
 * at once if the view or its callback is missing. Back presses call the callback's
 * onCustomViewHidden, and destroying the activity clears all holder references.
 */
package fi.almenex.native_webview

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference

/**
 * A fullscreen activity that shows the custom view held by [FullscreenHolder].
 */
class FullscreenActivity : AppCompatActivity() {
    
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added before the null check; back only notifies the callback and does not finish the
        // activity here.
        onBackPressedDispatcher.addCallback(this) {
            // Gestisci il "Back"
            customViewCallback?.onCustomViewHidden()
        }
        // Both come from weak references, so either may already have been collected.
        customView = FullscreenHolder.customViewRef?.get()
        customViewCallback = FullscreenHolder.customViewCallbackRef?.get()

        if (customView == null || customViewCallback == null) {
            finish()
            return
        }

        // Attiva la fullscreen
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
        // Imposta il layout
        setContentView(customView)
        
        // Published only after setup succeeds; cleanup clears it when the activity is destroyed.
        FullscreenHolder.fullscreenActivityRef = WeakReference(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        
        cleanup()
    }

    /**
     * Clears the weak references as well as nulling the holder fields, so any other copy of those
     * references also yields null.
     */
    private fun cleanup() {
        customView = null
        customViewCallback = null
        FullscreenHolder.customViewRef?.clear()
        FullscreenHolder.customViewCallbackRef?.clear()
        FullscreenHolder.fullscreenActivityRef?.clear()
        FullscreenHolder.customViewRef = null
        FullscreenHolder.customViewCallbackRef = null
        FullscreenHolder.fullscreenActivityRef = null
    }
}
