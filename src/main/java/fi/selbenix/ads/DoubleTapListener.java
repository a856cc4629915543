package fi.selbenix.ads;

import android.view.MotionEvent;

/**
 * Told about double taps on a web view.
 */
public interface DoubleTapListener {
    void onDoubleTap(MotionEvent event);
}
