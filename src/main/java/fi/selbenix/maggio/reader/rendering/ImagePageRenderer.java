package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import fi.selbenix.maggio.reader.Maggio;

/**
 * Draws a decoded page image scaled to an exact size, optionally gamma-corrected.
 */
public class ImagePageRenderer {
    /**
     * Gamma applied to each colour channel when correction is on and Maggio's level corrects (2 and
     * above); above 1 it darkens the mid-tones, so thin text keeps its contrast when a page is
     * scaled down.
     */
    private static final double GAMMA = Maggio.GAMMA_CORRECTION_LEVEL;
    /**
     * One entry for each 8-bit channel value, filled once. If GAMMA were 2, 128 would map to
     * round(255 × (128/255)²) = 64.
     */
    private static final int[] GAMMA_LUT = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            GAMMA_LUT[i] = (int) Math.round(255 * Math.pow(i / 255.0, GAMMA));
        }
    }

    private ImagePageRenderer() {
    }

    public static Bitmap renderPage(Bitmap source, int targetWidth, int targetHeight, boolean applyGamma) {
        // RGB_565 has no alpha channel and keeps 5 or 6 bits per channel. The dither flag softens
        // the banding that the conversion from the source causes.
        Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()),
                new Rect(0, 0, targetWidth, targetHeight), paint);
        // The correction runs after scaling and one row at a time, so only a row-sized buffer is
        // needed. Results are quantised again to 565 when written back.
        if (applyGamma && (Maggio.GAMMA_CORRECTION_LEVEL >= 2)) {
            int[] row = new int[targetWidth];
            for (int y = 0; y < targetHeight; y++) {
                result.getPixels(row, 0, targetWidth, 0, y, targetWidth, 1);
                for (int x = 0; x < targetWidth; x++) {
                    int pixel = row[x];
                    // Alpha is kept as it is; each colour channel goes through the table.
                    row[x] = (pixel & 0xff000000)
                            | (GAMMA_LUT[(pixel >> 16) & 0xff] << 16)
                            | (GAMMA_LUT[(pixel >> 8) & 0xff] << 8)
                            | GAMMA_LUT[pixel & 0xff];
                }
                result.setPixels(row, 0, targetWidth, 0, y, targetWidth, 1);
            }
        }
        return result;
    }
}
