/*
 * Forwards page image decoding and size probing unchanged to BitmapUtils. It has a private
 * constructor and two static methods, so it is never instantiated.
 */
package fi.selbenix.maggio.reader.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.common.IntSize;
import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.cache.ImageCache;

import java.io.IOException;

/**
 * Decoding of page image files (JPEG, PNG and WebP, which the platform decoder reads).
 */
public class ExtendedFormatsBitmapUtils {
    private ExtendedFormatsBitmapUtils() {
    }

    /**
     * Same arguments and result as BitmapUtils.decodeSampledBitmapFromFile; the cache and reuse
     * options are passed straight through.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight, ImageCache cache, BitmapFactory.Options reuse) {
        return BitmapUtils.decodeSampledBitmapFromFile(filename, reqWidth, reqHeight, cache, reuse);
    }

    /**
     * Propagates BitmapUtils' IOException when the size cannot be read.
     */
    public static IntSize decodeSizeFromBitmapFile(String filename) throws IOException {
        return BitmapUtils.decodeSizeFromBitmapFile(filename);
    }
}
