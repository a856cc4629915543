/*
 * Static assertion helpers whose behavior is driven by process-wide static settings, not by
 * per-instance state. assertTrue's outcome depends on the debug flag and the callback set through
 * the setters. The two thread checks ignore the debug flag and always throw on failure while
 * threadingAssertionsEnabled is true.
 */
package fi.selbenix.common;

import android.os.Looper;

import androidx.annotation.Nullable;

/**
 * Static assertion helpers. A failed {@link #assertTrue} throws in debug builds; otherwise it logs
 * the failure and notifies the optional {@link Assertions.AssertionCallback}.
 */

@SuppressWarnings("unused")
public class Assertions {

    public interface AssertionCallback {
        void onAssertionFailure(AssertionError assertionError);
    }

    /**
     * False by default, so until setDebugBuild(true) is called, a failed assertTrue only logs the
     * failure and notifies the callback.
     */
    private static boolean sDebugBuild = false;
    private static AssertionCallback sAssertionCallback = null;

    public static void setAssertionCallback(@Nullable AssertionCallback assertionCallback) {
        sAssertionCallback = assertionCallback;
    }

    public static void setDebugBuild(boolean debugBuild) {
        sDebugBuild = debugBuild;
    }

    /**
     * A public mutable flag; setting it to false turns off both thread checks.
     */
    public static boolean threadingAssertionsEnabled = true;

    public static void assertMainThread() {
        // Compares Looper identity; on a thread without a Looper, myLooper() returns null, which
        // counts as not the main thread.
        if (threadingAssertionsEnabled && Looper.myLooper() != Looper.getMainLooper()) {
            String errorMsg = "THREADING ASSERTION FAILURE! Expected current thread to be the main thread, was " + Thread.currentThread().getName();
            throw new AssertionError(errorMsg);
        }
    }

    public static void assertNotMainThread() {
        if (threadingAssertionsEnabled && Looper.myLooper() == Looper.getMainLooper()) {
            String errorMsg = "THREADING ASSERTION FAILURE! Expected current thread to be NOT the main thread, was " + Thread.currentThread().getName();
            throw new AssertionError(errorMsg);
        }
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            // Created before the branch, so the callback receives the same error object that a
            // debug build would throw.
            AssertionError error = new AssertionError();
            if (sDebugBuild) {
                throw error;
            } else {
                Thread thread = Thread.currentThread();
                StackTraceElement[] stackTraceElements = thread.getStackTrace();
                // Index 3 is taken to be the frame of assertTrue's caller, which relies on the
                // runtime's stack-frame layout.
                Log.error("Assertion failure at: " + stackTraceElements[3].toString());

                if (sAssertionCallback != null) {
                    sAssertionCallback.onAssertionFailure(error);
                }
            }
        }
    }
}
