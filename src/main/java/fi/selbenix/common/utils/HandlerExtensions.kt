package fi.selbenix.common.utils

import android.os.Handler

/**
 * Runs the action after the delay on the handler's thread; the Runnable is returned so it can be
 * removed.
 */
fun Handler.postDelayed(delayInMillis: Long, action: () -> Unit): Runnable {
    // One instance, so passing the returned Runnable to removeCallbacks cancels it.
    val runnable = Runnable { action() }
    postDelayed(runnable, delayInMillis)
    return runnable
}
