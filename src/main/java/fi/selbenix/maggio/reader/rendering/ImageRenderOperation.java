/*
 * Renders one page image for a given orientation and target size as a background operation,
 * producing a TiledBitmap or a failure result. doOperation picks the path: thumbnails and non-MDF
 * pages are decoded from image files through loadBitmap, while full-size MDF pages are drawn
 * natively into an 8×8 tile grid through renderMDFBitmap. The image cache and tile divider are
 * read from the ImageRenderQueue.ImageRenderJob stored as user info, so setUserInfo must be called
 * with such a job before the operation runs. Exceptions and out-of-memory errors become failure
 * results instead of propagating.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.util.BitmapTiler;
import fi.selbenix.maggio.reader.util.ExtendedFormatsBitmapUtils;
import fi.selbenix.maggio.reader.util.ImagePurpose;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A background operation that renders a page bitmap from an image.
 */
public class ImageRenderOperation extends Operation {
    /**
     * The orientation this image is rendered for.
     */
    private PageOrientation mPageOrientation;

    /**
     * Width to which this image is resized.
     */
    private int mWidth;

    /**
     * Height to which this image is resized.
     */
    private int mHeight;

    /**
     * Image purpose.
     * 
     * @see ImagePurpose
     */
    private int mPurpose;

    /**
     * Forwarded to native MDF rendering as its applyLut argument.
     */
    private boolean mUseGammaCorrection;

    /**
     * Creates a new render operation.
     * 
     * @param pageOrientation Page and orientation that the image is associated with.
     * @param width Image width.
     * @param height Image height.
     * @param purpose Image purpose.
     * @param useGammaCorrection If true, gamma correction will be applied to the image.
     */
    public ImageRenderOperation(PageOrientation pageOrientation, int width, int height, int purpose,
            boolean useGammaCorrection) {
        super(true);

        mPageOrientation = pageOrientation;
        mWidth = width;
        mHeight = height;
        mPurpose = purpose;
        mUseGammaCorrection = useGammaCorrection;
    }

    /**
     * Returns divider² slots: with divider 1, one RGB_565 bitmap decoded toward the target size,
     * and otherwise one region per BitmapTiler tile. For a 3000×2000 target with divider 2, the
     * array has 4 slots and each tile is at most 1500×1000 unless the canvas maximum is smaller.
     */
    private Bitmap[] loadBitmap(boolean thumbnail, ImageCache cache) throws IOException {
        File imageFile = ImageRenderQueue.resolveImageFile(mPageOrientation, mWidth, mHeight,
                thumbnail);
        String absoluteFile = imageFile.getAbsolutePath();

        int legacyTileSizeDivider = getLegacyTileSizeDivider();
        Bitmap[] bitmap = new Bitmap[legacyTileSizeDivider * legacyTileSizeDivider];
        if (legacyTileSizeDivider == 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel and has no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            bitmap[0] = ExtendedFormatsBitmapUtils.decodeSampledBitmapFromFile(absoluteFile, mWidth,
                    mHeight, cache, options);
            // A null decode makes the whole load return null, which doOperation reports as a
            // failed operation.
            if (bitmap[0] == null) {
                // return unsuccessful cache match
                return null;
            }

            // Thumbnails skip this step and keep whatever size the sampled decode produced.
            if (!thumbnail) {
                // full size images are scaled to the target size
                bitmap[0] = ImageRenderQueue.drawBitmapScaled(bitmap[0], mWidth, mHeight, true);
            }
        } else {
            // Each tile side is the target side divided by the divider, capped at the canvas
            // maximum for that axis.
            BitmapTiler tiler = new BitmapTiler(mWidth, mHeight, Math.min(
                    MaggioGlobals.CANVAS.MAX_BITMAP_WIDTH,
                    mWidth / getLegacyTileSizeDivider()), Math.min(
                    MaggioGlobals.CANVAS.MAX_BITMAP_HEIGHT,
                    mHeight / getLegacyTileSizeDivider()));

            ArrayList<Rect> tiles = tiler.allTiles();

            // Tiles fill the array in the order allTiles returns them, and each region is decoded
            // independently from the same file.
            for (int i = 0; i < tiles.size(); i++) {
                bitmap[i] = BitmapUtils.decodeBitmapRegionFromFile(absoluteFile, tiles.get(i),
                        cache);
            }
        }
        return bitmap;
    }

    /**
     * Reads and renders MDF file.
     * 
     * @return Tile bitmaps or null.
     */
    private static Bitmap[] renderMDFBitmap(PageOrientation pageOrientation, int width, int height,
            boolean useGammaCorrection) {
        // Resolves the MDF, bitmap store and text store paths against the issue's base directory
        // before handing them to native rendering.
        PageFileReference fileRef = pageOrientation.getPageFileReference();

        File baseFile = pageOrientation.getPage().getIssue().getIssueBasePath();

        File mdfFile = new File(baseFile, fileRef.getMdfPath());
        String mdfPath = mdfFile.getAbsolutePath();
        File bitmapStoreFile = new File(baseFile, fileRef.getBitmapStorePath());
        String bitmapStorePath = bitmapStoreFile.getAbsolutePath();
        File textStoreFile = new File(baseFile, fileRef.getTextStorePath());

        File commonBitmapStoreFile = null;
        if (pageOrientation.getPage().getIssue().getCommonBitmapStorePath() != null) {
            commonBitmapStoreFile = new File(baseFile, pageOrientation.getPage().getIssue()
                    .getCommonBitmapStorePath());
        }
        // When the issue has no common bitmap store, the issue base directory path is passed in
        // its place.
        String commonBitmapStorePath = commonBitmapStoreFile != null ? commonBitmapStoreFile
                .getAbsolutePath() : baseFile.getAbsolutePath();

        return ImageRenderQueue.drawTiledBitmapScaled(mdfPath, bitmapStorePath,
                textStoreFile.getAbsolutePath(), commonBitmapStorePath, width, height,
                useGammaCorrection);
    }

    @Override
    public Operation.OperationResults doOperation() {
        // The purpose decides both whether a thumbnail file is chosen and whether MDF rendering is
        // skipped.
        boolean thumbnail = ImagePurpose.isSizeThumbnail(mPurpose);
        try {
            PageFileReference.PageFileReferenceType type = mPageOrientation.getPageFileReference()
                    .getType();

            TiledBitmap tiledBitmap = null;
            // thumbnails and non-MDF pages are decoded from images
            boolean decodeImage = thumbnail || type != PageFileReference.PageFileReferenceType.MDF;

            if (decodeImage) {
                Bitmap[] bitmap = loadBitmap(thumbnail, getImageCache());
                if (bitmap != null) {
                    tiledBitmap = new TiledBitmap(bitmap, mWidth, mHeight,
                            getLegacyTileSizeDivider());
                }
            } else {
                // attempt to render MDF file
                Bitmap[] bitmap = renderMDFBitmap(mPageOrientation, mWidth, mHeight,
                        mUseGammaCorrection);
                if (bitmap != null) {
                    // The divider of 8 matches the 8×8 grid of 64 tiles that
                    // MDFPageRenderer.renderTiledPage allocates.
                    tiledBitmap = new TiledBitmap(bitmap, mWidth, mHeight, 8);
                }
            }

            // Either branch leaves tiledBitmap null when decoding or native rendering yields
            // nothing.
            if (tiledBitmap == null) {
                return new Operation.OperationResults(new Exception("null bitmap decoded"));
            }

            return new Operation.OperationResults(tiledBitmap);
        } catch (Exception e) {
            // The original exception is only logged; the result carries a generic message.
            Log.error("Exception while rendering bitmap", e);
            return new Operation.OperationResults(new Exception(
                    "Exception while rendering bitmap"));

        } catch (OutOfMemoryError e) {
            // clear out all caches
            Maggio.getInstance().getImageCacheManager().clearAllCaches();
            // OutOfMemoryError is not an Exception, so the first catch never sees it; cached
            // bitmaps are dropped before logging and returning a failure.
            Log.error("OOM while rendering bitmap, cleared caches", e);
            return new Operation.OperationResults(new Exception(
                    "Out of memory while rendering bitmap"));
        }
    }

    /**
     * @return Image cache that this operation is associated with.
     */
    public ImageCache getImageCache() {
        // Throws ClassCastException if the user info is not an ImageRenderJob.
        return ((ImageRenderQueue.ImageRenderJob) getUserInfo()).imageCache;
    }

    @Override
    public Issue getIssue() {
        return getPage().getIssue();
    }

    @Override
    public String getIssueID() {
        return getIssue().getID();
    }

    /**
     * @return The legacy tile size divider of the job.
     */
    public int getLegacyTileSizeDivider() {
        // Supplied by the job; ImageRenderQueue sets it to 1, or to 2 when the target exceeds the
        // canvas maximum.
        return ((ImageRenderQueue.ImageRenderJob) getUserInfo()).legacyTileSizeDivider;
    }

    @Override
    public Orientation getOrientation() {
        return mPageOrientation.getOrientation();
    }

    @Override
    public Page getPage() {
        return mPageOrientation.getPage();
    }

    @Override
    public int getIntraPagePriority() {
        // Every image render reports the same intra-page priority of 0.
        return 0;
    }

    @Override
    public int getPageIndex() {
        return getPage().getIndexInIssue();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        // Inserts the size two characters before the end of the base string, so it lands inside
        // the closing characters that super.toString() ends with.
        sb.insert(sb.length() - 2, ", size=(" + mWidth + ", " + mHeight + ")");
        return sb.toString();
    }

}
