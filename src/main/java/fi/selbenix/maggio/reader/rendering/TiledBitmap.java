/*
 * Holds an array of Bitmap tiles together with width, height and divider values. sizeOf sums the
 * tiles' byte counts.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

public class TiledBitmap {
    public final Bitmap[] bitmaps;
    public final int width;
    public final int height;
    public final int divider;

    public TiledBitmap(Bitmap[] bitmaps, int width, int height, int divider) {
        this.bitmaps = bitmaps;
        this.width = width;
        this.height = height;
        this.divider = divider;
    }

    /**
     * A total of zero becomes 1, as happens with an empty array, so the result is always at least
     * 1.
     */
    public int sizeOf() {
        int result = 0;
        for (Bitmap bitmap : bitmaps) {
            result += bitmap.getByteCount();
        }
        if (result == 0) {
            result = 1;
        }
        return result;
    }
}
