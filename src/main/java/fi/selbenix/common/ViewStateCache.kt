package fi.selbenix.common

import android.view.View

/**
 * A super simple cache of shallow view state. Entries are removed once view is detached from window.
 */
class ViewStateCache<T> {

    private val cache = mutableMapOf<View, T>()

    private val listener = object : View.OnAttachStateChangeListener {

        override fun onViewAttachedToWindow(v: View) {
            // nop
        }

        // Detaching drops the entry and unregisters, so each attached view is held only while
        // cached.
        override fun onViewDetachedFromWindow(v: View) {
            cache.remove(v)
            v.removeOnAttachStateChangeListener(this)
        }
    }

    /**
     * A cached null is treated as missing, so the default is recomputed and the listener added
     * again.
     */
    fun getOrPut(view: View, defaultValue: () -> T): T {
        return cache[view] ?: defaultValue.invoke().also {
            view.addOnAttachStateChangeListener(listener)
            cache[view] = it
        }
    }
}
