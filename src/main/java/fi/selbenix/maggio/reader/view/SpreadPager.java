package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager of the reader's spreads; its stops are the adapter's spreads or, in one-page portrait
 * mode, its pages.
 */
public class SpreadPager extends ViewPager {

    public SpreadPager(Context context) {
        super(context);
    }

    public SpreadPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Public wrappers around the pager's protected stop accessors. Setting a stop jumps without
     * animation, and onPageSelected is only called when the stop changes.
     */
    public int getCurrentStopPoint() {
        return getCurrentStop();
    }

    public void setCurrentStopPoint(int stopPoint) {
        setCurrentStop(stopPoint);
    }
}
