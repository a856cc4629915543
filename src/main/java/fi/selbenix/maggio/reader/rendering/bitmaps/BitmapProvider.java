package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;

import fi.selbenix.maggio.reader.model.Size;

/**
 * Supplies the full bitmap of a page orientation, from which thumbnails are scaled.
 */
public interface BitmapProvider {
    /**
     * Full-size source bitmap; thumbnails of every requested size are scaled from it.
     */
    Bitmap getBitmap();

    /**
     * The size to scale the given bitmap to when a thumbnail of the requested size is made.
     */
    Size getScaledSize(Bitmap bitmap, Size requestedSize);
}
