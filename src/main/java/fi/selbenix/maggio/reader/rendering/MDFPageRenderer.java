/*
 * Java front end for native MDF rendering: it allocates RGB_565 bitmaps at the target size, lets
 * native code draw into them, and returns them, or null when the native call reports failure. The
 * static initializer loads maggio_native before any native method can be called.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

public class MDFPageRenderer {
    static {
        System.loadLibrary("maggio_native");
    }

    public static native boolean renderPage(Bitmap bitmap, String mdfPath, String bitmapStorePath,
            String textStorePath, String commonBitmapStorePath, int maxTargetWidth,
            int maxTargetHeight, int configId, boolean applyLut);

    public static native boolean renderTiledPage(Bitmap[] bitmap, String mdfPath,
            String bitmapStorePath, String textStorePath, String commonBitmapStorePath,
            int maxTargetWidth, int maxTargetHeight, int configId, int tileNumDivider,
            boolean applyLut);

    public static Bitmap renderPage(String mdfPath, String bitmapStorePath, String textStorePath,
            String commonBitmapStorePath, int maxTargetWidth, int maxTargetHeight,
            boolean applyLut) {
        Bitmap.Config config = Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(maxTargetWidth, maxTargetHeight, config);
        // The bitmap config reaches native code as its enum ordinal in configId.
        boolean rendered = renderPage(bitmap, mdfPath, bitmapStorePath, textStorePath,
                commonBitmapStorePath, maxTargetWidth, maxTargetHeight, config.ordinal(), applyLut);
        if (rendered) {
            return bitmap;
        } else {
            return null;
        }
    }

    public static Bitmap[] renderTiledPage(String mdfPath, String bitmapStorePath,
            String textStorePath, String commonBitmapStorePath, int maxTargetWidth,
            int maxTargetHeight, boolean applyLut) {
        Bitmap.Config config = Bitmap.Config.RGB_565;

        // 8 x 8 tiles
        Bitmap[] bitmap = new Bitmap[64];
        // Each tile is one eighth of each target side; a 1600×1200 target yields 64 tiles of
        // 200×150.
        for (int i = 0; i < 64; i++) {
            bitmap[i] = Bitmap.createBitmap(maxTargetWidth / 8,
                    maxTargetHeight / 8, config);
        }
        boolean rendered = renderTiledPage(bitmap, mdfPath, bitmapStorePath, textStorePath,
                commonBitmapStorePath, maxTargetWidth, maxTargetHeight, config.ordinal(),
                8, applyLut);
        // All 64 tiles are allocated before the native call, and when it fails they are not
        // returned.
        if (rendered) {
            return bitmap;
        } else {
            return null;
        }
    }
}
