package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.model.Size;

/**
 * Class for describing the current display environment (size of screen,
 * device density, max memory).
 */
public class DisplayEnvironment {
    /**
     * Size of the screen, in its portrait aspect.
     */
    private final Size mScreenPortraitSize;
    /**
     * Size of the screen, in its landscape aspect.
     */
    private final Size mScreenLandscapeSize;
    /**
     * Device's density.
     */
    private final float mDeviceDpi;
    /**
     * Maximum render factor for rendering pages into static bitmaps for use in
     * zoom/pan. Based on screen size and max memory.
     */
    private final float mMaxZoomedRenderScaleFactor;

    public DisplayEnvironment(
            int screenPortraitWidth,
            int screenPortraitHeight,
            int screenLandscapeWidth,
            int screenLandscapeHeight,
            long maxMemory,
            float deviceDpi
    ) {
        mScreenPortraitSize = new Size((float) screenPortraitWidth,
                (float) screenPortraitHeight);
        mScreenLandscapeSize = new Size((float) screenLandscapeWidth,
                (float) screenLandscapeHeight);
        mDeviceDpi = deviceDpi;

        mMaxZoomedRenderScaleFactor = calculateMaxZoomedRenderScaleFactor(
                mScreenPortraitSize, maxMemory);
        Log.debug("Max zoomed render scale factor: "
                + mMaxZoomedRenderScaleFactor + ", based on max memory: "
                + maxMemory / 1024 / 1024);
    }

    private static int calculateImageByteSize(Size size, float scale) {
        // Assumes 2 bytes per pixel. A 1080x1920 screen at scale 1 gives 1080*1920*2 = 4,147,200
        // bytes. The int cast can overflow at large scales.
        return (int) ((size.width * scale) * (size.height * scale) * 2);
    }


    private static float calculateMaxZoomedRenderScaleFactor(
            Size actualScreenSize,
            long maxMemoryBytes) {
        // Two thirds of the heap is budgeted for bitmaps, leaving the rest for other allocations.
        long targetMemory = (long) (maxMemoryBytes * 0.666666667f);
        int i;
        for (i = 2; i <= 8; i++) {
            int gridBitmapMemory = calculateImageByteSize(actualScreenSize, 1);
            int zoomBitmapMemory = calculateImageByteSize(actualScreenSize, i);
            // Budget is four screen-sized grid bitmaps plus two zoom bitmaps at scale i. The first
            // i that exceeds it is stepped back, so the result is at most 8 and can be 1 when even
            // scale 2 does not fit.
            if (gridBitmapMemory * 4 + zoomBitmapMemory * 2 > targetMemory) {
                i--;
                return i;
            }
        }
        return 8;
    }

    /**
     * The result is never larger than the memory-based cap computed at construction.
     */
    public float getMaxZoomedRenderScaleFactor(
            float explicitScaleFactor,
            Size sourcePageSize,
            Size forSize,
            float defaultScale) {
        float maxZoomedRenderScaleFactor = getMaxZoomedViewScaleFactor(
                explicitScaleFactor, sourcePageSize, forSize, defaultScale);
        return Math.min(
                mMaxZoomedRenderScaleFactor,
                maxZoomedRenderScaleFactor);
    }

    public float getMaxZoomedViewScaleFactor(
            float explicitScaleFactor,
            Size sourcePageSize,
            Size forSize,
            float defaultScale) {
        if (sourcePageSize != null) {
            //estimate from screensize vs. 1pt source content
            float widthInPointsOfPage = sourcePageSize.width;
            // forSize must be non-null whenever sourcePageSize is non-null.
            float screenWidthInches = forSize.width / mDeviceDpi;
            // ignore negative factors
            float factor = explicitScaleFactor > 0 ? explicitScaleFactor : 1;
            // Page width in points divided by 72 gives inches, which is compared against the
            // screen width in inches. A 720pt page on a 4-inch-wide screen gives (10 / 4) * factor
            // = 2.5 * factor.
            return ((widthInPointsOfPage / 72f) / screenWidthInches) * factor;
        }

        // If (and only if) explicitScale is greater than 0, we use that,
        // otherwise the default scale.
        if (explicitScaleFactor > 0) {
            return explicitScaleFactor;
        }

        return defaultScale;
    }

    public Size getScreenLandscapeSize() {
        return mScreenLandscapeSize;
    }

    public Size getScreenPortraitSize() {
        return mScreenPortraitSize;
    }
}
