/*
 * Finds and decodes a fallback image for an app's ads and computes where to draw it. The image
 * sits in the cache directory under the app id, named default-portrait or default-landscape with a
 * png, jpg or jpeg extension. getPlaceholderImage locates the file through getPlaceholderImageFile
 * and decodes it. It returns null when there is no directory, no matching file or no decodable
 * image. getRectForDrawingPlaceholderImage stands apart, taking the bitmap and the target bounds
 * from the caller.
 */
package fi.selbenix.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import fi.selbenix.common.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

class PlaceholderImages {

    public static Bitmap getPlaceholderImage(String appId, File cacheDir, boolean isPortrait) {
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        Bitmap bitmap = null;
        File placeholderImageFile;

        // Get placeholder image file.
        placeholderImageFile = getPlaceholderImageFile(appId, cacheDir, isPortrait);
        if (placeholderImageFile == null) {
            Log.warn("No placeholder image file found.");
            return null;
        }

        // Read and decode the image.
        Log.info("Getting bitmap for '" + placeholderImageFile.getAbsolutePath() + "'.");

        try {
            fis = new FileInputStream(placeholderImageFile.getAbsolutePath());
            bis = new BufferedInputStream(fis);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel and keeps no alpha, halving memory compared with
            // ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // decodeStream returns null for data it cannot decode, and that null is what the
            // caller receives.
            bitmap = BitmapFactory.decodeStream(bis, null, options);
        } catch (FileNotFoundException e) {
            Log.error(e);

        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                Log.error(e);
            }
        }

        return bitmap;
    }

    private static File getPlaceholderImageFile(String appId, File cacheDir, boolean isPortrait) {
        File adDirectory = null;
        // Example: a portrait request matches Default-Portrait.PNG as well as
        // default-portrait.png, since names are compared in lower case.
        String conciseFileName = isPortrait ? "default-portrait" : "default-landscape";
        String[] fileTypes = {"png", "jpg", "jpeg"};
        String targetFilename = null;

        adDirectory = new File(cacheDir, appId);
        if (!adDirectory.exists()) {
            Log.warn("Ad directory does not exist: " + adDirectory.getAbsolutePath());
            return null;
        }

        // Searching for file with relevant name.
        for (File file : adDirectory.listFiles()) {
            // Lower-casing with a fixed locale keeps the comparison the same whatever the device
            // language.
            String fileName = file.getName().toLowerCase(Locale.US);
            for (String fileType : fileTypes) {
                if (fileName.equals(conciseFileName + "." + fileType)) {
                    // The file's real name, in its original case, is kept so the returned file
                    // points at it.
                    targetFilename = file.getName();
                    break;
                }
            }
            // The first match in listing order is used. listFiles guarantees no order, so with
            // several matches any one of them may be returned.
            if (targetFilename != null) {
                break;
            }
        }

        return targetFilename != null ? new File(adDirectory, targetFilename) : null;
    }

    /**
     * Calculates the draw-rectangle for the given bitmap. The bitmap is scaled so that it fills the bounds along both
     * dimensions while keeping its aspect ratio (aspect-fill), and the returned rectangle is centered in the bounds.
     *
     * @param bitmap The bitmap to calculate the rectangle for.
     * @param bounds The bounding rectangle for the bitmap.
     *
     * @return The rectangle that will contain the image.
     */
    public static Rect getRectForDrawingPlaceholderImage(Bitmap bitmap, Rect bounds) {
        // Example: bounds 1000 x 500 at the origin and a 200 x 200 bitmap give ratios 5 and 2.5.
        // The larger, 5, makes the image 1000 x 1000, so top is -250 and bottom 750, and the
        // excess is cut off above and below.
        double widthRatio = (double) bounds.width() / (double) bitmap.getWidth();
        double heightRatio = (double) bounds.height() / (double) bitmap.getHeight();
        double ratio = Math.max(widthRatio, heightRatio);
        double newWidth;
        double newHeight;
        int left;
        int right;
        int bottom;
        int top;

        // The side with the larger ratio is set to the bounds exactly, which avoids rounding. On
        // equal ratios the else branch sets the height.
        if (widthRatio > heightRatio) {
            newWidth = bounds.width();
            newHeight = ratio * bitmap.getHeight();
        } else {
            newWidth = ratio * bitmap.getWidth();
            newHeight = bounds.height();
        }

        left = (int) (bounds.left + (bounds.width() - newWidth) / 2.0);
        right = (int) (left + newWidth);
        top = (int) (bounds.top + (bounds.height() - newHeight) / 2.0);
        bottom = (int) (top + newHeight);

        return new Rect(left, top, right, bottom);
    }
}
