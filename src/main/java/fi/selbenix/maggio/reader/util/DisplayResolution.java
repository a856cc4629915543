/*
 * Measures the screen once and stores its short side and long side as the width and height for
 * each aspect, independent of the current rotation.
 */
package fi.selbenix.maggio.reader.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;

/**
 * The full screen size in both aspects: portrait is the narrow side across, landscape the wide.
 */
public class DisplayResolution {
    public final int portraitScreenWidth;
    public final int portraitScreenHeight;
    public final int landscapeScreenWidth;
    public final int landscapeScreenHeight;

    public DisplayResolution(Display display, Context context) {
        Point size = new Point();
        if (display != null) {
            // getRealSize includes the areas taken by system bars, giving the full physical
            // resolution.
            display.getRealSize(size);
        } else {
            // Without a display, the context's display metrics are used instead.
            size.set(context.getResources().getDisplayMetrics().widthPixels,
                    context.getResources().getDisplayMetrics().heightPixels);
        }
        // For example, a reported 2400×1080 gives portrait 1080×2400 and landscape 2400×1080, and
        // so does a reported 1080×2400.
        int shortSide = Math.min(size.x, size.y);
        int longSide = Math.max(size.x, size.y);
        portraitScreenWidth = shortSide;
        portraitScreenHeight = longSide;
        landscapeScreenWidth = longSide;
        landscapeScreenHeight = shortSide;
    }
}
