/*
 * Shows one image of a native ad as a layer that fills its parent. The constructor fixes a decode
 * size bounded by the display and the scale type, then starts loading the file through the given
 * executor. dispose clears the image and sets a flag that keeps a load still running from showing
 * its bitmap. When an orientation is required, each size change shows the layer only if its width
 * and height match that orientation, by changing alpha rather than removing the view.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.utils.BitmapUtils;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.util.concurrent.Executor;

@SuppressLint("ViewConstructor")
class NativeImageLayer extends AppCompatImageView implements NativeContentLayer {
    /**
     * Kept for onSizeChanged, where 0 skips the orientation check.
     */
    private final int mRequiredOrientation;
    private final IntSize mMaxImageSize;
    /**
     * Set by dispose and read in both loading callbacks, so a bitmap that finishes after disposal
     * is dropped instead of shown.
     */
    private boolean mDisposed;

    public NativeImageLayer(Context context, String imagePath, int scaleType, int requiredOrientation,
        Executor executor) {
        super(context);

        mRequiredOrientation = requiredOrientation;

        // Maximum size the image is decoded at, based on the display resolution.
        IntSize displaySize = Helpers.getDisplayResolution(context);
        // Example: a 1080 x 1920 display gives 1080 and 1920 here. Landscape then bounds the
        // decode at 1920 x 1080, portrait at 1080 x 1920, and no orientation at 1080 x 1080.
        int minimumDimension = Math.min(displaySize.width, displaySize.height);
        int maximumDimension = Math.max(displaySize.width, displaySize.height);

        // Required orientation: 1 = portrait, 2 = landscape, anything else = none.
        if (requiredOrientation == 2) {
            mMaxImageSize = new IntSize(maximumDimension, minimumDimension);
        } else if (requiredOrientation == 1) {
            mMaxImageSize = new IntSize(minimumDimension, maximumDimension);
        } else {
            mMaxImageSize = new IntSize(minimumDimension, minimumDimension);
        }

        // Maintaining image ratio when resizing.
        setAdjustViewBounds(true);

        // Adjusting scale type using given parameters (1 = aspect-fill, otherwise aspect-fit).
        if (scaleType == 1) {
            setScaleType(ScaleType.CENTER_CROP);
        } else {
            setScaleType(ScaleType.FIT_CENTER);
        }

        loadImage(imagePath, executor);
    }

    private void loadImage(String imagePath, Executor executor) {
        // The first callback is handed to the executor and decodes the file. The second receives
        // its bitmap, which is null when the file is missing, and only then touches the view.
        LegacyAsyncTask.asyncTask(() -> {
            if (mDisposed) {
                return null;
            }
            File file = new File(imagePath);
            if (file.exists()) {
                return BitmapUtils.decodeSampledBitmapFromFile(file, mMaxImageSize.width, mMaxImageSize.height);
            }
            return null;
        }, bitmap -> {
            if (mDisposed) {
                return null;
            }
            if (bitmap != null) {
                setImageBitmap(bitmap);
            }
            return null;
        }, executor);
    }

    @Override
    public void dispose() {
        // Clearing the drawable first releases the shown bitmap from the view, and the flag then
        // blocks any load still running.
        setImageDrawable(null);
        mDisposed = true;
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // No required orientation, always visible.
        if (mRequiredOrientation == 0) {
            return;
        }

        // Example: 800 x 600 counts as landscape (2). A square size counts as portrait (1), since
        // only a width strictly greater than the height is landscape.
        int currentOrientation;
        if (width > height) {
            currentOrientation = 2;
        } else {
            currentOrientation = 1;
        }

        if (currentOrientation == mRequiredOrientation) {
            // Alpha 0 hides the layer but keeps its place and size, so a later size change can
            // show it again.
            setAlpha(1.f);
        } else {
            setAlpha(0.f);
        }
    }
}
