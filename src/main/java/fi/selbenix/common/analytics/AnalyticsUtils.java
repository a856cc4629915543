package fi.selbenix.common.analytics;

import android.graphics.Point;
import android.view.Display;

import fi.selbenix.common.Orientation;

public class AnalyticsUtils {

    /**
     * The orientation as analytics attributes name it.
     */
    public static String getAnalyticsOrientation(Orientation orientation) {
        if (orientation == Orientation.PORTRAIT) {
            return "portrait";
        } else if (orientation == Orientation.LANDSCAPE) {
            return "landscape";
        } else {
            // Both INVALID and null give "unknown".
            return "unknown";
        }
    }

    /**
     * LANDSCAPE when the display is wider than it is tall, else PORTRAIT.
     */
    public static Orientation getOrientationFromResolution(Display display) {
        Point size = new Point();
        display.getSize(size);
        // A square display counts as portrait, for example 1080x1080.
        return size.x > size.y ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }
}
