package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ReferenceCount;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.util.ExtendedFormatsBitmapUtils;
import fi.selbenix.maggio.reader.util.ImagePurpose;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Renders page bitmaps. Serves cached results when available and otherwise queues render
 * operations to the {@link RuleEngine}.
 */
public class ImageRenderQueue implements Operation.Listener {
    /**
     * List of non-completed render jobs.
     */
    private ArrayList<ImageRenderJob> mJobs;

    /**
     * Main thread handler.
     */
    private Handler mMainThreadHandler;

    /**
     * Background thread handler.
     */
    private Handler mBackgroundThreadHandler;

    /**
     * Rule engine instance used for processing background jobs.
     */
    private RuleEngine mRuleEngine;

    /**
     * True if gamma correction is applied.
     */
    private final boolean mUseGammaCorrection;

    /**
     * Page render listener.
     */
    public interface RenderListener {
        /**
         * Called when a page has been rendered.
         * 
         * @param pageOrientation Page and orientation.
         * @param width Width.
         * @param height Height.
         * @param image Image.
         * @param imagePurpose Image purpose.
         * @param fromCache True if image rendered from cache, false otherwise.
         */
        void onRenderImage(PageOrientation pageOrientation, int width, int height,
                ReferenceCount<TiledBitmap> image, int imagePurpose, boolean fromCache);
    }

    /**
     * A rendering job.
     */
    public static class ImageRenderJob {
        /**
         * Page and orientation that this rendering is associated with.
         */
        PageOrientation pageOrientation;

        /**
         * Width of this image.
         */
        int width;

        /**
         * Height of this image.
         */
        int height;

        /**
         * Listeners for this job.
         */
        ArrayList<WeakReference<RenderListener>> listeners;

        /**
         * Image purpose.
         * 
         * @see ImagePurpose
         */
        int imagePurpose;

        /**
         * Operation that this job is associated with.
         */
        Operation operation;

        /**
         * Key for storing rendered page under.
         */
        String cacheKey;

        /**
         * Image cache that the rendered image is stored into.
         */
        ImageCache imageCache;

        /**
         * True if this job has been cancelled.
         */
        boolean isCancelled;

        /**
         * The legacy tile size divider.
         */
        int legacyTileSizeDivider;
    }

    /**
     * Constructs a new rendering queue.
     * 
     * @param engine Rule engine that the rendered images are queued to.
     */
    public ImageRenderQueue(RuleEngine engine, int gammaCorrectionLevel) {
        mRuleEngine = engine;
        mJobs = new ArrayList<ImageRenderJob>();

        // initialize a handler thread to which messages will be passed
        HandlerThread handlerThread = new HandlerThread(this.toString());
        handlerThread.start();
        mBackgroundThreadHandler = new Handler(handlerThread.getLooper());
        mMainThreadHandler = AndroidVersionUtils.mainLooperHandler();

        // Gamma correction turns on only when the level is 2 or higher. Levels 0 and 1 leave it
        // off.
        mUseGammaCorrection = gammaCorrectionLevel >= 2;
    }

    @Override
    public void operationDidFailWithError(Operation operation, Exception error) {
        // mJobs is only changed on the main thread, so this completion is posted there rather than
        // run on the rule engine's thread.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageRenderJob job = (ImageRenderJob) operation.getUserInfo();

                mJobs.remove(job);

                // Failures are dropped silently, so listeners are not told about them and may keep
                // waiting.
                if (!job.isCancelled) {
                    for (WeakReference<RenderListener> listenerRef : job.listeners) {
                        // failures are not reported to listeners
                        RenderListener renderListener = listenerRef.get();
                    }
                }
            }
        });
    }

    /**
     * Returns the jobs of a queue.
     * 
     * @param renderQueue Queue.
     * @return Job array.
     */
    public static ArrayList getJobs(ImageRenderQueue renderQueue) {
        return renderQueue.mJobs;
    }

    public static Handler getMainThreadHandler(ImageRenderQueue renderQueue) {
        return renderQueue.mMainThreadHandler;
    }

    /**
     * Checks image size for job.
     * 
     * @param renderQueue Queue where job is added.
     * @param pageOrientation Page and orientation.
     * @param currentImageSize Current image size.
     * @param thumbnail True if thumbnail, false otherwise.
     */
    public static IntSize checkImageSizeFor(ImageRenderQueue renderQueue,
            PageOrientation pageOrientation, IntSize currentImageSize, boolean thumbnail) {
        return renderQueue.checkImageSize(pageOrientation, currentImageSize, thumbnail);
    }

    /**
     * Checks final image size.
     * 
     * @param pageOrientation Page and orientation.
     * @param currentImageSize Current image size.
     * @param thumbnail True if thumbnail.
     * @return Updated final image size.
     */
    private IntSize checkImageSize(PageOrientation pageOrientation, IntSize currentImageSize,
            boolean thumbnail) {
        File imageFile = resolveImageFile(pageOrientation, currentImageSize.width,
                currentImageSize.height, thumbnail);

        IntSize sourceSize = null;
        try {
            // A null file only happens when no relative filename was resolved. In that case the
            // page's maximum zoomed render size sets the limit.
            if (imageFile == null) {
                sourceSize = pageOrientation.getPage().maximumZoomedRenderSizeForOrientation(
                        pageOrientation.getOrientation());
            } else {
                sourceSize = ExtendedFormatsBitmapUtils.decodeSizeFromBitmapFile(imageFile
                        .getAbsolutePath());
            }
        } catch (IOException e) {
            Log.error(e);
            // return original
            return currentImageSize;
        }

        // The target is clamped to the source size if either dimension exceeds it, and the
        // source's own aspect is used. For example, target 2000x3000 against source 1800x2400
        // returns 1800x2400.
        if (currentImageSize.width > sourceSize.width
                || currentImageSize.height > sourceSize.height) {
            return sourceSize;
        } else {
            return currentImageSize;
        }
    }

    @Override
    public void operationDidFinish(final Operation operation, final Object result) {
        mMainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                TiledBitmap bitmap = (TiledBitmap) result;

                ImageRenderJob job = (ImageRenderJob) operation.getUserInfo();

                ImageCache cache = job.imageCache;
                String cacheKey = job.cacheKey;
                ReferenceCount<TiledBitmap> bitmapRef = null;
                // The rendered bitmap goes into the cache before listeners are called, so they
                // receive the counted reference held by the cache.
                if (cacheKey != null && cache != null) {
                    bitmapRef = cache.addBitmapToCache(cacheKey, bitmap);
                }

                // The job is removed before listeners run, so a render started from a callback for
                // the same page creates a new job instead of joining this one.
                mJobs.remove(job);

                if (!job.isCancelled) {
                    for (WeakReference<RenderListener> listenerRef : job.listeners) {
                        RenderListener l = listenerRef.get();
                        if (l != null) {
                            l.onRenderImage(job.pageOrientation, job.width, job.height, bitmapRef,
                                    job.imagePurpose, false);
                        }
                    }
                }
                // This drops the reference from addBitmapToCache after listeners have taken
                // their own, also when the job was cancelled.
                if (bitmapRef != null) {
                    // release this for other renderings to be done later
                    bitmapRef.release();
                }
            }
        });
    }

    /**
     * Renders a new image. If an identical job is already running, the listener is added to it.
     * Otherwise the image is taken from cache or queued for rendering.
     * 
     * @param listener Page render listener.
     * @param pageOrientation Page and orientation.
     * @param uncheckedTargetSize Image size.
     * @param imagePurpose Image render purpose.
     */
    public void renderImage(final RenderListener listener, final PageOrientation pageOrientation,
            final IntSize uncheckedTargetSize, final int imagePurpose) {
        // Reading the image header to check its size is file IO, so it runs on the background
        // thread. Job bookkeeping then goes back to the main thread.
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // final target size is checked in the background thread
                final IntSize targetSize = checkImageSizeFor(ImageRenderQueue.this, pageOrientation,
                        uncheckedTargetSize, ImagePurpose.isSizeThumbnail(imagePurpose));

                getMainThreadHandler(ImageRenderQueue.this).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            renderCheckedImage(ImageRenderQueue.this, listener, pageOrientation,
                                    targetSize, imagePurpose);
                        } catch (Exception e) {
                            Log.error(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * @see renderImage
     */
    public static void renderCheckedImage(ImageRenderQueue renderQueue, final RenderListener listener,
            final PageOrientation pageOrientation, IntSize targetSize, int imagePurpose) {
        renderQueue.renderImageWithCheckedSize(listener, pageOrientation, targetSize, imagePurpose);
    }

    /**
     * Builds the cache key for a rendered page image.
     */
    public static String makeCacheKey(PageOrientation pageOrientation, int width, int height,
            int imagePurpose) {
        // The key has no separator between the guid and the orientation int. Purpose is part of
        // the key, so a thumbnail and a full-size image of the same size are cached separately.
        return pageOrientation.getPage().getGuid() + pageOrientation.getOrientation().toInt() + ":"
                + width + ":" + height + ":" + imagePurpose;
    }

    private void renderImageWithCheckedSize(final RenderListener listener,
            final PageOrientation pageOrientation, final IntSize targetSize, int imagePurpose) {
        int legacySizeTileDivider = 1;
        // Tiling applies only once the canvas limits are initialized. Before that, every image is
        // rendered as a single bitmap.
        if (MaggioGlobals.CANVAS.isInitialized() &&
                !MaggioGlobals.CANVAS.isWithinMaxDimensions(targetSize.width, targetSize.height)) {
            // image is larger than max size allowed for canvas, so it is rendered in tiles

            if (pageOrientation.getPage().getIssue().isNativeRenderVariant()) {
                // Native render variants cannot be tiled with the legacy divider, so an oversized
                // target for them fails outright.
                throw new IllegalStateException("m2017/m2021 variants are not supported in this"
                        + " device");
            }

            legacySizeTileDivider = 2;
        }
        renderImage(listener, pageOrientation, targetSize.width, targetSize.height, imagePurpose,
                legacySizeTileDivider);
    }

    private void renderImage(final RenderListener listener, final PageOrientation pageOrientation,
            int width, int height, int imagePurpose, int legacyTileSizeDivider) {
        if (pageOrientation.getPage().getIssue().getIssueBasePath() == null) {
            throw new IllegalStateException("Issue must have base path");
        }

        if (width <= 0 || height <= 0) {
            throw new UnsupportedOperationException("Width and height must be more than zero ("
                    + width + ", " + height + ")");
        }

        // The result of this call is discarded.
        resolveImageCacheId(imagePurpose);

        ImageCache cache = resolveImageCache(imagePurpose);
        String cacheKey = makeCacheKey(pageOrientation, width, height, imagePurpose);

        // try cache for pre-rendered bitmaps
        ReferenceCount<TiledBitmap> bitmapFromCache = cache.getBitmapFromMemCache(cacheKey);
        if (bitmapFromCache != null) {
            // On a cache hit the listener runs synchronously on the calling thread, with fromCache
            // set to true.
            listener.onRenderImage(pageOrientation, width, height, bitmapFromCache, imagePurpose,
                    true);

            // cache match -> bitmap reference returned, release this reference now
            bitmapFromCache.release();

            // notify cache of hit
            cache.getStats().log(width, height, null, null, true, null);
        } else {
            // check if identical rendering job is running:
            for (ImageRenderJob job : mJobs) {
                // Jobs are matched by page orientation identity and size only, ignoring purpose. A
                // thumbnail request can therefore join a full-size job of the same size and get
                // that job's purpose back.
                if (job.pageOrientation == pageOrientation && job.width == width
                        && job.height == height) {
                    // this job is similar
                    Log.debug("identical job already submitted");
                    boolean matchingListener = false;
                    for (WeakReference<RenderListener> listenerRef : job.listeners) {
                        RenderListener existingListener = listenerRef.get();
                        // Adding the same listener twice to one job is avoided, so it is not
                        // notified twice.
                        if (existingListener != null && existingListener == listener) {
                            matchingListener = true;
                            break;
                        }
                    }
                    if (!matchingListener) {
                        job.listeners.add(new WeakReference<RenderListener>(listener));
                    }
                    return;
                }
            }
            // Thumbnail jobs need processed, non-null thumbnails. resolveRelativeImageFilename
            // depends on this when it reads the list.
            if (ImagePurpose.isSizeThumbnail(imagePurpose) &&
                    (!pageOrientation.areThumbnailsProcessed() || pageOrientation
                            .getThumbnails() == null)) {
                throw new IllegalStateException("Thumbnails must exist");
            } else {
                // otherwise
                ImageRenderJob renderJob = new ImageRenderJob();
                renderJob.pageOrientation = pageOrientation;
                renderJob.width = width;
                renderJob.height = height;
                renderJob.listeners = new ArrayList<WeakReference<RenderListener>>();
                renderJob.listeners.add(new WeakReference<RenderListener>(listener));
                renderJob.imagePurpose = imagePurpose;
                renderJob.cacheKey = cacheKey;
                renderJob.imageCache = cache;
                renderJob.legacyTileSizeDivider = legacyTileSizeDivider;
                mJobs.add(renderJob);
                startJob(renderJob);
            }
        }

        if (Log.isDebug()) {
            Log.debug(cache.getStats().dumpToString());
        }
    }

    /**
     * @param imagePurpose Image purpose.
     * @return Image cache.
     */
    public static ImageCache resolveImageCache(int imagePurpose) {
        return Maggio.getInstance().getImageCache(resolveImageCacheId(imagePurpose));
    }

    /**
     * @param imagePurpose Image purpose.
     * @return Identifier of image cache.
     */
    public static int resolveImageCacheId(int imagePurpose) {
        int cacheId;
        if (ImagePurpose.isSizeThumbnail(imagePurpose)) {
            cacheId = 1;
        } else {
            cacheId = 2;
        }
        return cacheId;
    }

    /**
     * Respects the inexact image size feature.
     * 
     * @param pageOrientation Page and orientation.
     * @param width Width
     * @param height Height
     * @param thumbnail True if thumbnail.
     * @return Absolute image file.
     */
    public static File resolveImageFile(PageOrientation pageOrientation, int width, int height,
            boolean thumbnail) {
        String imageFilePath = resolveRelativeImageFilename(pageOrientation, width, height,
                thumbnail);
        if (imageFilePath == null) {
            return null;
        }

        Issue issue = pageOrientation.getPage().getIssue();
        File imageFile = new File(issue.getIssueBasePath(), imageFilePath);
        return imageFile;
    }

    /**
     * Respects the inexact image size feature.
     * 
     * @param pageOrientation Page and orientation.
     * @param width Width
     * @param height Height
     * @param thumbnail True if thumbnail.
     * @return Relative image file path.
     */
    public static String resolveRelativeImageFilename(PageOrientation pageOrientation, int width,
            int height, boolean thumbnail) {
        // determine which file to decode
        String imageFileToRender = null;

        // Ad pages can only be rendered from thumbnails.
        if (pageOrientation.getPage().getAdID() != null && !thumbnail) {
            throw new IllegalArgumentException("cannot render full size image for ads");
        }

        // figure out thumbnail to use and return
        if (thumbnail) {
            // thumbnail resolving
            Assertions.assertTrue(pageOrientation.areThumbnailsProcessed());
            Assertions.assertTrue(pageOrientation.getThumbnails().size() > 0);

            // There is no break, so the last thumbnail that covers the requested size wins. If
            // thumbnails are ordered smallest first, that is the largest one that fits, not the
            // smallest.
            for (Thumbnail t : pageOrientation.getThumbnails()) {
                if (width <= t.getSize().width && height <= t.getSize().height) {
                    imageFileToRender = t.getFileReference().getFilePath();
                }
            }
            // If no thumbnail is large enough, the last one in the list is used.
            if (imageFileToRender != null) {
                // found
            } else {
                // return last
                imageFileToRender = pageOrientation
                        .getThumbnails()
                        .get(pageOrientation.getThumbnails().size() - 1)
                        .getFileReference()
                        .getFilePath();
            }
        } else {
            // full size image resolving is easier
            imageFileToRender = pageOrientation.getPageFileReference().getFilePath();
        }
        return imageFileToRender;
    }

    /**
     * Starts a new image rendering job.
     * 
     * @param job Job.
     */
    private void startJob(ImageRenderJob job) {
        if (Log.isVerbose()) {
            Log.verbose("startJob, width: " + job.width + ", height: " + job.height
                    + ", imagePurpose: " + ImagePurpose.toString(job.imagePurpose) + ", pageIndex: "
                    + job.pageOrientation.getPage().getIndexInIssue());
        }

        Operation imageRenderOperation = new ImageRenderOperation(
                job.pageOrientation,
                job.width,
                job.height,
                job.imagePurpose,
                mUseGammaCorrection);
        imageRenderOperation.setListener(this);
        imageRenderOperation.setUserInfo(job);

        // save operation to job, needed for cancellation
        job.operation = imageRenderOperation;
        mRuleEngine.addOperation(imageRenderOperation);
    }

    /**
     * Cancels all jobs with only observer. This is good to call when the view is unloaded to ensure
     * that invisible pages are not processed.
     * 
     * @param listener Page render listener.
     */
    public void cancelRenderings(RenderListener listener) {
        // cancel all operations that only have this listener
        // (i.e. this renderer is not interested in them any more)
        ArrayList<ImageRenderJob> cancelledJobs = new ArrayList<ImageRenderJob>();
        for (ImageRenderJob job : mJobs) {
            for (int i = 0; i < job.listeners.size(); i++) {
                WeakReference<RenderListener> ref = job.listeners.get(i);
                RenderListener currentListener = ref.get();
                // Entries whose listener has been garbage collected are also removed, so a job
                // whose only listeners are gone gets cancelled as well.
                if (currentListener == null || currentListener == listener) {
                    job.listeners.remove(ref);
                    // Stepping the index back compensates for the removal, so the next element is
                    // not skipped.
                    i--;
                    if (job.listeners.size() == 0) {
                        // no more listeners, cancel job
                        cancelledJobs.add(job);

                        // Setting isCancelled also stops a result that arrives later from being
                        // passed to listeners. The job is still removed from mJobs below.
                        job.operation.cancel();
                        job.isCancelled = true;

                        Log.info("Cancelling job " + job);
                    }
                }
            }
        }

        if (Log.isDebug()) {
            Log.debug("found " + cancelledJobs.size() + " jobs to be cancelled");
        }

        mJobs.removeAll(cancelledJobs);
    }

    /**
     * Scales a bitmap.
     * 
     * @param bitmap Original bitmap.
     * @param targetWidth Target width.
     * @param targetHeight Target height.
     * @return Scaled bitmap.
     */
    public static Bitmap drawBitmapScaled(Bitmap bitmap, int targetWidth, int targetHeight,
            boolean useGammaCorrection) {
        return ImagePageRenderer.renderPage(bitmap, targetWidth, targetHeight, useGammaCorrection);
    }

    /**
     * Renders an MDF file into a bitmap.
     * 
     * @param mdfFile MDF file.
     * @param bitmapStore Bitmap store.
     * @param targetWidth Target width.
     * @param targetHeight Target height.
     * @return Bitmap.
     */
    public static Bitmap drawBitmapScaled(String mdfFile, String bitmapStore, String textStore,
            String commonBitmapStore, int targetWidth, int targetHeight, boolean useGammaCorrection) {
        return MDFPageRenderer.renderPage(mdfFile, bitmapStore, textStore, commonBitmapStore,
                targetWidth, targetHeight, useGammaCorrection);
    }

    public static Bitmap[] drawTiledBitmapScaled(String mdfFile, String bitmapStore,
            String textStore, String commonBitmapStore, int targetWidth, int targetHeight,
            boolean useGammaCorrection) {

        return MDFPageRenderer.renderTiledPage(mdfFile, bitmapStore, textStore, commonBitmapStore,
                targetWidth, targetHeight, useGammaCorrection);
    }
}
