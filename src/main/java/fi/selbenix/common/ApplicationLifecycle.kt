/*
 * Tracks whether the whole process is in the foreground through ProcessLifecycleOwner and tells
 * the Callbacks on each change. The flag starts from the current lifecycle state, and after that
 * ON_RESUME and ON_STOP flip it. A callback fires only when the flag actually changes, so repeated
 * events are ignored.
 */
package fi.selbenix.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

class ApplicationLifecycle(private val callbacks: Callbacks) : LifecycleEventObserver {
    private val processLifecycleOwner = ProcessLifecycleOwner.get()
    var appInBackground: Boolean = true
        private set

    init {
        // The observer is registered before the flag is seeded. The registry replays events up to
        // the current state, so a process that is already resumed can call onAppToForeground here.
        processLifecycleOwner.lifecycle.addObserver(this)
        appInBackground = when (processLifecycleOwner.lifecycle.currentState) {
            Lifecycle.State.INITIALIZED -> true
            Lifecycle.State.CREATED -> true
            Lifecycle.State.STARTED -> true
            Lifecycle.State.RESUMED -> false
            Lifecycle.State.DESTROYED -> true
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> if (appInBackground) {
                appInBackground = false
                callbacks.onAppToForeground()
            }
            Lifecycle.Event.ON_STOP -> if (!appInBackground) {
                appInBackground = true
                callbacks.onAppToBackground()
            }
            else -> {}
        }
    }

    fun stopListeningForApplicationLifecycleCallbacks() {
        processLifecycleOwner.lifecycle.removeObserver(this)
    }

    interface Callbacks {
        fun onAppToForeground()
        fun onAppToBackground()
    }
}
