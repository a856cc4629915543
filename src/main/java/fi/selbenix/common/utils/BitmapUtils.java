package fi.selbenix.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.common.Log;

import java.io.File;

public class BitmapUtils {
    /**
     * Picks a power-of-two sample size from the bounds in options, so outWidth and outHeight must
     * already be filled in by a bounds-only decode.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than the request in either dimension keeps a sample size of 1, so
        // small images are never upscaled or subsampled.
        if ((height > reqHeight) || (width > reqWidth)) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width at least as large as the requested height and width.
            while (
                    ((halfHeight / inSampleSize) >= reqHeight) &&
                            ((halfWidth / inSampleSize) >= reqWidth)
                    ) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns null when the file cannot be decoded, since decodeFile then yields null and the loop
     * exits.
     */
    public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {
        final String path = file.getAbsolutePath();

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set this call returns no bitmap, and only the out fields of
        // options are filled.
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        boolean out_of_memory = true;

        Bitmap result = null;
        // Each out-of-memory failure doubles the sample size and retries, so a run of failures
        // ends once the bitmap is small enough to fit.
        while(out_of_memory) {
            out_of_memory = false;
            try {
                result = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            } catch(OutOfMemoryError err) {
                out_of_memory = true;
                Log.error("Out of memory while loading image! Trying again with a bigger sample size.");
                System.gc();
                options.inSampleSize *= 2;
            }
        }

        return result;
    }
}
