package fi.selbenix.maggio.reader;

import android.graphics.Canvas;

/**
 * Process-wide values of the reader.
 */
public final class MaggioGlobals {
    private MaggioGlobals() {
    }

    /**
     * The largest bitmap a hardware canvas can draw. Known once a page view has drawn on a canvas;
     * until then a conservative default applies.
     */
    public static final CanvasLimits CANVAS = new CanvasLimits();

    public static final class CanvasLimits {
        private static final int DEFAULT_MAX_BITMAP_SIZE = 2048;

        /**
         * Read from any thread; init writes them at most once. Until then both stay at 2048.
         */
        public volatile int MAX_BITMAP_WIDTH = DEFAULT_MAX_BITMAP_SIZE;
        public volatile int MAX_BITMAP_HEIGHT = DEFAULT_MAX_BITMAP_SIZE;
        private volatile boolean mInitialized;

        CanvasLimits() {
        }

        /**
         * Takes the limits from the first hardware-accelerated canvas; later calls change nothing.
         */
        public void init(Canvas canvas) {
            // Only the first hardware-accelerated canvas sets the limits; a software canvas leaves
            // the defaults.
            if (mInitialized || !canvas.isHardwareAccelerated()) {
                return;
            }
            MAX_BITMAP_WIDTH = canvas.getMaximumBitmapWidth();
            MAX_BITMAP_HEIGHT = canvas.getMaximumBitmapHeight();
            // The flag is written after both limits. A thread that sees it true through the
            // volatile read also sees both values.
            mInitialized = true;
        }

        public boolean isInitialized() {
            return mInitialized;
        }

        public boolean isWithinMaxDimensions(int width, int height) {
            return width <= MAX_BITMAP_WIDTH && height <= MAX_BITMAP_HEIGHT;
        }

        /**
         * Example: a 4096 x 2048 limit gives 2048.
         */
        public int getMaxBitmapSize() {
            return Math.min(MAX_BITMAP_WIDTH, MAX_BITMAP_HEIGHT);
        }
    }
}
