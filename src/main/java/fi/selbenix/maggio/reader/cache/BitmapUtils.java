/*
 * Decodes image files into Bitmaps in two ways: a whole image shrunk by a power-of-two sample
 * size, or one rectangle at full resolution. It also reads an image's dimensions without decoding
 * its pixels. Both decode paths record one decode in the given ImageCache's Stats.
 * calculateInSampleSize turns the bounds from a first, bounds-only pass into the inSampleSize used
 * for the real decode.
 */
package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import fi.selbenix.common.IntSize;

import java.io.IOException;

public class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Passes forShrinking as false, so only the halving loop sets the result.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        return calculateInSampleSize(options, reqWidth, reqHeight, false);
    }

    public static Bitmap decodeBitmapRegionFromFile(String filename, Rect region, ImageCache cache) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel with no alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 1;
        options.outWidth = region.width();
        options.outHeight = region.height();
        // A new region decoder is opened on every call and recycled once the region is decoded.
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filename, false);
        Bitmap result;
        try {
            result = decoder.decodeRegion(region, options);
        } finally {
            decoder.recycle();
        }
        // Stats are keyed by the region's size and count as one decode.
        cache.getStats().log(region.width(), region.height(), Boolean.TRUE, Boolean.FALSE, null, Boolean.FALSE);
        return result;
    }

    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight, ImageCache cache, BitmapFactory.Options reuse) {
        Bitmap result;

        if (reuse == null) {
            reuse = new BitmapFactory.Options();
        }

        // The first pass only fills outWidth and outHeight, so the sample size is known before any
        // pixels are allocated.
        reuse.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, reuse);

        // The caller's reuse options are changed in place and keep these bounds and this sample
        // size after the call.
        reuse.inSampleSize = calculateInSampleSize(reuse, reqWidth, reqHeight);

        reuse.inJustDecodeBounds = false;

        result = BitmapFactory.decodeFile(filename, reuse);

        // Stats are keyed by the requested size, not the size of the decoded bitmap.
        cache.getStats().log(reqWidth, reqHeight, Boolean.TRUE, Boolean.FALSE, null, Boolean.FALSE);
        return result;
    }

    public static IntSize decodeSizeFromBitmapFile(String filename) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        return new IntSize(options.outWidth, options.outHeight);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean forShrinking) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // An image that already fits in both dimensions is decoded at full size.
        if (height <= reqHeight && width <= reqWidth) {
            return 1;
        }
        int halfHeight = height / 2;
        int halfWidth = width / 2;
        // Doubles while both halved sides, divided by the factor, stay above the request. For
        // 4000x3000 and a request of 1000x750, the halves are 2000x1500: factor 1 passes and gives
        // 2, then 1500/2 = 750 is not above 750, so the result is 2.
        while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
            inSampleSize *= 2;
        }
        // Keeps doubling until the running pixel count is at most twice the requested area. For
        // 4000x3000 at factor 2 the count is 6,000,000 against a cap of 1,500,000; it halves to
        // 3,000,000 (factor 4), then to 1,500,000 (factor 8), and stops.
        if (forShrinking) {
            long totalPixels = (long) ((width * height) / inSampleSize);
            for (long totalReqPixelsCap = (long) (reqWidth * reqHeight * 2); totalPixels > totalReqPixelsCap; totalPixels /= 2) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
