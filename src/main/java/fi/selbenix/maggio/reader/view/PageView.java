/*
 * Shows one magazine page as a view group that stacks a tiling image view and, for interactive ad
 * pages, an ad view, both sized to fill the page. The caller binds a page model and orientation
 * with set, gives the target size through setImageSize, and signals appearance with
 * didAppearOnSpread and didDisappear. These steps queue renders on the shared ImageRenderQueue,
 * and results come back through onRenderImage. There they are checked for staleness and size, then
 * kept as retained reference-counted bitmaps, one holder for full size and one for thumbnails.
 * Touch events forwarded from the spread are turned into link taps on the page's link areas.
 */
package fi.selbenix.maggio.reader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import fi.selbenix.ads.Ad;
import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.AdView;
import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.ReferenceCount;
import fi.selbenix.maggio.reader.crosswords.PageViewPuzzlesManager;
import fi.selbenix.maggio.reader.model.ContentDataLink;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderQueue;
import fi.selbenix.maggio.reader.rendering.TiledBitmap;
import fi.selbenix.maggio.reader.util.ImagePurpose;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Built only in code with a render queue and presentation identifier, so the standard inflation
 * constructors are not provided. Listens both for finished renders and for page-orientation
 * processing events that make new renders possible.
 */
@SuppressLint("ViewConstructor")
public class PageView extends ViewGroup implements ImageRenderQueue.RenderListener, PageOrientation.Listener
{

    public PageView(final Context context, final ImageRenderQueue imageRenderQueue, final String issuePresentationIdentifier)
    {
        super(context);

        // Starts white, because no image is shown yet and no page is bound.
        updateBackgroundColor(false, null);
        mAdManager = Maggio.getInstance().getAdManager();
        mImageRenderQueue = imageRenderQueue;
        mIssuePresentationIdentifier = issuePresentationIdentifier;

        // create image view
        mImageView = new TilingImageView(context);
        // The image view always fills this view; onMeasure and onLayout repeat the same full-size
        // rule explicitly.
        mImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (IssueReadingActivity.DEBUG_COLOR_VIEWS)
        {
            mImageView.setBackgroundColor(0x88000000);
        }

        addView(mImageView);
    }

    // returns true while the move stays within the tap threshold, i.e. the link tap is still valid
    private static boolean isLinkTapCanceledByMove(
            final MotionEvent moveEvent,
            final MotionEvent initialEvent)
    {
        if (initialEvent == null)
        {
            return false;
        }

        final float dx = Math.abs(initialEvent.getX() - moveEvent.getX());
        final float dy = Math.abs(initialEvent.getY() - moveEvent.getY());
        final float LINK_TAP_MOVE_THRESHOLD = 10;

        return !(dx > LINK_TAP_MOVE_THRESHOLD || dy > LINK_TAP_MOVE_THRESHOLD);
    }

    private void clearImageViewImage()
    {
        mImageView.setImageDrawable(null);
    }

    /**
     * The flag is passed through to the image view. The release loop balances retains on holders
     * stored in mTiles before that set is emptied.
     */
    private void clearImageViewTiles(boolean includeBitmapsPrerotatedPholder)
    {
        mImageView.clearTiles(includeBitmapsPrerotatedPholder);

        for (ReferenceCount<TiledBitmap> bitmapHolder : mTiles)
        {
            bitmapHolder.release();
        }

        mTiles.clear();
    }

    /**
     * Must run while mPage and mPageOrientation still name the old binding, since it removes this
     * view from that exact PageOrientation; set calls it before reassigning them.
     */
    private void clearThumbnailProcessingListening()
    {
        if (mPage != null && mPageOrientation != null)
        {
            mPage.getPageOrientation(mPageOrientation).removeListener(this);
        }
    }

    /**
     * Replaces the page image with an ad. A page ad ID is looked up through the ad manager in the
     * issue's ads container and wins over a slot ad flight. When neither yields an ad, no ad view
     * is added.
     */
    private void createAdView()
    {
        removeView(mImageView);

        AdView.Listener adListener = loadedAd -> Log.debug("AdView for page '" + mPage + "' loaded ad.");

        AdView adView = null;
        Assertions.assertTrue(mPage != null);
        if (mPage.getAdID() != null)
        {
            Ad ad = mAdManager.getAd(mPage.getAdID(), mPage.getIssue().getAdsContainerPath());

            if (ad != null)
            {
                adView = new AdView(getContext());
                adView.configure(ad, adListener);
            }
        }
        else if (mPage.getSlotAdFlight() != null)
        {
            adView = new AdView(getContext());
            adView.configure(mPage.getSlotAdFlight(), adListener);
        }

        if (adView != null)
        {
            mAdView = adView;

            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            // During a layout pass addViewInLayout attaches the child without requesting another
            // layout. Outside layout, the normal addView path is used.
            if (isInLayout())
            {
                addViewInLayout(mAdView, -1, layoutParams);
            }
            else
            {
                mAdView.setLayoutParams(layoutParams);
                addView(mAdView);
            }
        }
    }

    /**
     * Analytics reporting runs in a try block so that any exception, including the cast of the
     * context to IssueReadingActivity, is only logged and the URL is still opened. When there is
     * no presentation identifier, the early return inside the try also skips opening the URL.
     */
    private void openLink(final ContentDataLink linkObject)
    {
        Log.info("Hit link '" + linkObject + "'.");

        try
        {
            Assertions.assertTrue(mPage != null);

            if (mIssuePresentationIdentifier == null)
            {
                return;
            }

            final Maggio.IssuePresentationInfo issuePresentationInfo = Maggio.getInstance().getPresentationInfo(
                    mIssuePresentationIdentifier);
            if (issuePresentationInfo != null)
            {
                issuePresentationInfo.getAnalyticsListener()
                        .onLinkClicked(((IssueReadingActivity) getContext()).getAnalyticsInfo(), mPage.getGuid(), linkObject.getURL().toString());
            }
        }
        catch (Exception ex)
        {
            Log.error(ex);
        }
        CommonIntentLauncher.openUrl(linkObject.getURL().toString(), getContext());
    }

    /**
     * Frees every bitmap this view retains: tile holders, the full-size holder and the thumbnail
     * holder. It does not touch the ad view or the render queue.
     */
    private void releaseAllBitmaps()
    {
        clearImageViewTiles(false);
        releaseBitmapHolder();
        releaseThumbnailBitmapHolder();
    }

    /**
     * Each holder was retained in onRenderImage, so releasing it here and clearing the field keeps
     * the reference count balanced exactly once.
     */
    private void releaseBitmapHolder()
    {
        if (mBitmapHolder != null)
        {
            Log.verbose("Releasing bitmap holder " + mBitmapHolder.getObject().toString() + ", " + toString());
            mBitmapHolder.release();
            mBitmapHolder = null;
        }
    }

    private void releaseThumbnailBitmapHolder()
    {
        if (mThumbnailBitmapHolder != null)
        {
            Log.verbose("Releasing thumbnail bitmap holder " + mThumbnailBitmapHolder.getObject().toString()
                    + ", " + toString());
            mThumbnailBitmapHolder.release();
            mThumbnailBitmapHolder = null;
        }
    }

    /**
     * Tells the ad it is gone before disposing it, then detaches it. The field is nulled so set
     * and createAdView can tell that no ad view exists.
     */
    private void removeAdView()
    {
        if (mAdView != null)
        {
            mAdView.didDisappear();
            mAdView.dispose();

            removeView(mAdView);

            mAdView = null;
        }
    }

    /**
     * Queues the page image at mImageSize unless the page carries any ad. A thumbnail-purpose
     * request needs only processed thumbnails. A normal request also needs the large image
     * processed and the view to have appeared on the spread. The size part of mImagePurpose is
     * replaced to match which of the two is rendered.
     */
    private void renderPageIfNeeded(
            final PageOrientation pageOrientation,
            final boolean renderingThumbnail,
            final boolean hasAd)
    {
        boolean normalSizeImageProcessed = !renderingThumbnail && pageOrientation.isLargeImageProcessed() && mAppeared;
        boolean thumbnailsImageProcessed = renderingThumbnail && pageOrientation.areThumbnailsProcessed();

        if (!hasAd && (thumbnailsImageProcessed || normalSizeImageProcessed))
        {
            Assertions.assertTrue(mPage != null);

            Log.debug("render normal size image for pageIndex: " + mPage.getIndexInIssue());
            Assertions.assertTrue(mImageRenderQueue != null);

            int imagePurpose;

            if (renderingThumbnail)
            {
                imagePurpose = ImagePurpose.withSizeThumbnail(mImagePurpose);
            }
            else
            {
                imagePurpose = ImagePurpose.withSizeNormal(mImagePurpose);
            }

            mImageRenderQueue.renderImage(this, pageOrientation, mImageSize, imagePurpose);
        }
    }

    /**
     * Queues a render at the spread's thumbnail size in two cases, and both need processed
     * thumbnails. The first is a thumbnail-purpose view whose page has an ad ID but no slot ad.
     * The second is a normal-purpose view that has no image yet, where the thumbnail serves as a
     * quick placeholder before the full render.
     */
    private void renderThumbnailIfNeeded(
            final PageOrientation pageOrientation,
            final boolean renderingThumbnail,
            final boolean pageHasNonSlotAd,
            final boolean pageHasSlotAd)
    {
        boolean renderThumbnailForAdsOnly =
                renderingThumbnail && pageHasNonSlotAd && !pageHasSlotAd && pageOrientation.areThumbnailsProcessed();

        boolean shouldRenderThumbnail = renderThumbnailForAdsOnly || (!renderingThumbnail && !mHasImage && pageOrientation.areThumbnailsProcessed());

        if (!shouldRenderThumbnail)
        {
            return;
        }

        Assertions.assertTrue(mPage != null);
        Log.debug("render thumbnail size image for pageIndex: " + mPage.getIndexInIssue());

        // optimalThumbnailSize returns null when the page or spread orientation is unset, so
        // rendering is skipped rather than queued without a size.
        Size optimalThumbnailSize = optimalThumbnailSize();
        if (optimalThumbnailSize == null)
        {
            Log.warn("Size is null.");
            return;
        }

        IntSize size = optimalThumbnailSize.getIntSize();

        Assertions.assertTrue(mImageRenderQueue != null);
        mImageRenderQueue.renderImage(
                this,
                pageOrientation,
                size,
                ImagePurpose.withSizeThumbnail(mImagePurpose)
        );
    }

    /**
     * Single entry point for requesting renders. It returns quietly until setImageSize has given a
     * size, because set resets mImageSize to null. The thumbnail request is queued before the
     * full-size one, so a placeholder can arrive first.
     */
    private void startRenderingImage()
    {
        Assertions.assertTrue(mIssue != null);
        Assertions.assertTrue(mPage != null);
        Assertions.assertTrue(mPageOrientation != null);

        PageOrientation pageOrientation = mIssue.getPage(mPage.getIndexInIssue()).getPageOrientation(mPageOrientation);

        if (mImageSize == null)
        {
            return;
        }

        final boolean shouldRenderThumbnail = ImagePurpose.isSizeThumbnail(mImagePurpose);
        final boolean hasNonSlotAd = mPage.getAdID() != null;
        final boolean hasSlotAd = mPage.getSlotAdFlight() != null;

        renderThumbnailIfNeeded(
                pageOrientation,
                shouldRenderThumbnail,
                hasNonSlotAd,
                hasSlotAd
        );

        renderPageIfNeeded(
                pageOrientation,
                shouldRenderThumbnail,
                hasNonSlotAd || hasSlotAd
        );
    }

    /**
     * Hands a retained bitmap to the image view; ownership of the holder stays with the caller's
     * field. A thumbnail made of one bitmap is shown directly. Anything else is laid out as a
     * divider-by-divider grid in row-major order.
     */
    private void takeBitmap(final ReferenceCount<TiledBitmap> bitmapHolder, final boolean renderingThumbnail)
    {
        int bitmapWidth = 0;
        int bitmapHeight = 0;

        TiledBitmap tiledBitmap = bitmapHolder.getObject();

        final boolean shouldRenderThumbnail = ImagePurpose.isSizeThumbnail(mImagePurpose);
        mHasImage = true;
        if (renderingThumbnail
                && tiledBitmap.bitmaps.length == 1)
        {
            // using single bitmap optimization
            Bitmap bitmap = tiledBitmap.bitmaps[0];

            mImageView.setImageBitmap(bitmap);
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }
        else
        {
            // using regular tiling / rendering tiles method
            Bitmap[] bitmaps = tiledBitmap.bitmaps;
            bitmapWidth = tiledBitmap.width;
            bitmapHeight = tiledBitmap.height;
            int divider = tiledBitmap.divider;

            // Example: a 1000x1400 bitmap with divider 2 gives 500x700 tiles. Tile index 3 is
            // column 1, row 1, so its bounds are (500,700)-(1000,1400).
            int tileWidth = bitmapWidth / divider;
            int tileHeight = bitmapHeight / divider;

            int numberOfTiles = bitmaps.length;
            for (int tileIndex = 0; tileIndex < numberOfTiles; ++tileIndex)
            {
                int tileColumn = tileIndex % divider;
                int tileRow = tileIndex / divider;
                int tilePixelX = tileColumn * tileWidth;
                int tilePixelY = tileRow * tileHeight;
                Rect tileBounds = new Rect(tilePixelX, tilePixelY, tilePixelX + tileWidth, tilePixelY + tileHeight);
                Bitmap tileBitmap = bitmaps[tileIndex];
                mImageView.addTile(tileBounds, tileBitmap);
            }

            mImageView.invalidate();

        }

        // if we are not using this thumbnail img for placeholder, we need to set correct dimensions
        if (!renderingThumbnail || shouldRenderThumbnail)
        {
            mCurrentImageWidth = tiledBitmap.width;
            mImageView.setFullSize(bitmapWidth, bitmapHeight);
        }

        updateBackgroundColor(true, mPage);
    }

    /**
     * Black behind an image or an ad page, and white for an empty non-ad page.
     */
    private void updateBackgroundColor(final boolean hasImage, final PageViewModel pageModel)
    {
        if (hasImage || ( pageModel != null && pageModel.isAdPage() ))
        {
            setBackgroundColor(Color.BLACK);
        }
        else
        {
            setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Forwards only to the puzzles manager, if one is set. The spread appearance and rendering
     * logic lives in didAppearOnSpread.
     */
    public void didAppear()
    {
        if (mPageViewPuzzlesManager != null)
        {
            mPageViewPuzzlesManager.puzzlesDidAppear();
        }
    }

    /**
     * Guarded by mAppeared, so repeated calls resume the ad and start rendering only once per
     * appearance. Setting mAppeared before rendering is what lets renderPageIfNeeded queue the
     * full-size image.
     */
    public void didAppearOnSpread()
    {
        if (mAppeared)
        {
            return;
        }

        mAppeared = true;

        if (mAdView != null)
        {
            mAdView.didAppear();
        }

        Assertions.assertTrue(mPage != null);
        Log.debug("APPEARANCE: PageView with page index " + mPage.getIndexInIssue() + " did appear, '"
                + this + "'.");

        startRenderingImage();
    }

    /**
     * Only acts on an appeared view. Clearing mAppeared makes later full-size results for a
     * normal-purpose view be dropped in onRenderImage. A retained thumbnail is re-shown as a
     * placeholder.
     */
    public void didDisappear()
    {
        if (mAppeared)
        {
            mAppeared = false;

            Assertions.assertTrue(mPage != null);

            Log.debug("APPEARANCE: PageView with page index " + mPage.getIndexInIssue() + " did disappear, '"
                    + this + "'.");

            if (mAdView != null)
            {
                mAdView.didDisappear();
            }

            // force using the thumbnail img for placeholder
            if (mThumbnailBitmapHolder != null)
            {
                takeBitmap(mThumbnailBitmapHolder, true);
            }
        }
    }

    /**
     * Releases bitmaps and the ad and cancels queued renders. mDisposed makes onRenderImage ignore
     * any result that still arrives. Unlike recycle, it keeps the render queue reference.
     */
    public void dispose()
    {
        Log.verbose(toString());

        releaseAllBitmaps();
        removeAdView();

        if (mImageRenderQueue != null)
        {
            mImageRenderQueue.cancelRenderings(this);
        }

        mDisposed = true;
    }

    /**
     * Releases any bitmap holders still retained when the object is finalized; super.finalize
     * always runs, even if releasing throws.
     */
    @Override
    public void finalize() throws Throwable
    {
        try
        {
            releaseAllBitmaps();
        }
        finally
        {
            super.finalize();
        }
    }

    public IntSize getImageSize()
    {
        return mImageSize;
    }

    public PageViewModel getPage()
    {
        return mPage;
    }

    public Orientation getPageOrientation()
    {
        return mPageOrientation;
    }

    public PageViewPuzzlesManager getPuzzlesManager()
    {
        return mPageViewPuzzlesManager;
    }

    public Orientation getSpreadOrientation()
    {
        return mSpreadOrientation;
    }

    public ArrayList<MraidWebViewWrapper> getWebViewWrappers()
    {
        return mWebViewWrappers;
    }

    public boolean handlesLinks()
    {
        return mHandleLinks;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        mAttachedToWindow = true;


    }


    /**
     * After detaching, render results are ignored through mAttachedToWindow, and the image and all
     * retained bitmaps are dropped. A reattached view needs new renders to show anything.
     */
    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        mAttachedToWindow = false;

        clearImageViewImage();
        Log.verbose(toString());

        releaseAllBitmaps();
    }

    @Override
    public void onDraw(final Canvas canvas)
    {
        // Passes each canvas to the shared MaggioGlobals.CANVAS before normal drawing.
        MaggioGlobals.CANVAS.init(canvas);
        super.onDraw(canvas);
    }


    /**
     * Both children get the full bounds. The ad view is added after the image view, so it draws on
     * top when both are present.
     */
    @Override
    public void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
    {
        int width = r - l, height = b - t;

        mImageView.layout(0, 0, width, height);

        if (mAdView != null)
        {
            mAdView.layout(0, 0, width, height);
        }
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        // Takes whatever size the parent offers, ignoring the spec mode, and forces both children
        // to exactly that size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        mImageView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        if (mAdView != null)
        {
            mAdView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Ignores events for any orientation other than the bound one. It re-renders when nothing is
     * shown or the shown image is narrower than the target; for example, a 250-wide placeholder
     * with a 1000-wide target triggers a render.
     */
    @Override
    public void onPageOrientationLargeImageProcessed(final PageOrientation pageOrientation)
    {
        if (mPage == null || mPageOrientation == null
                || pageOrientation != mPage.getPageOrientation(mPageOrientation))
        {
            return;
        }

        // mImageSize must already be set here, because the listener is registered in set and
        // setImageSize is expected before this event arrives.
        Assertions.assertTrue(mImageSize != null);
        if (!mHasImage || mCurrentImageWidth < mImageSize.width)
        {
            startRenderingImage();
        }
    }

    @Override
    public void onPageOrientationThumbnailsProcessed(final PageOrientation pageOrientation)
    {
        if (mPage == null || mPageOrientation == null
                || pageOrientation != mPage.getPageOrientation(mPageOrientation))
        {
            return;
        }

        startRenderingImage();
    }

    /**
     * Runs when the queue delivers a bitmap. After the guards, the holder is retained once, and
     * every later path either releases it or stores it in one of the two holder fields. The checks
     * run in order: view state, staleness against the bound page and orientation, size, then
     * appearance.
     */
    @Override
    public void onRenderImage(
            final PageOrientation pageOrientation,
            final int bitmapWidth,
            final int bitmapHeight,
            ReferenceCount<TiledBitmap> bitmapHolder,
            final int purpose, boolean isFromCache)
    {
        if (mIssue == null || bitmapHolder == null)
        {
            Log.error("no issue or bitmap null, skipping, mIssue: " + mIssue);
            return;
        }

        if (mDisposed)
        {
            Log.debug("View has been disposed: " + toString());
            return;
        }

        if (!mAttachedToWindow)
        {
            Log.debug("View isn't attached to window, ignoring: " + toString());
            return;
        }

        // Retained before the remaining checks so that each early return can release it
        // symmetrically.
        bitmapHolder.retain();
        Log.verbose("Retain image " + bitmapHolder.getObject().toString() + ", " + toString());
        TiledBitmap tiledBitmapHolderObject = bitmapHolder.getObject();

        if (Log.isDebug())
        {
            Log.debug("onRenderImage, "
                    + ", pageIndex: " + pageOrientation.getPage().getIndexInIssue()
                    + ", imagePurpose: " + ImagePurpose.toString(purpose)
                    + ", width: " + bitmapWidth
                    + ", height: " + bitmapHeight
                    + ", bitmap: " + tiledBitmapHolderObject.width + "x" + tiledBitmapHolderObject.height
                    + ", isFromCache: " + isFromCache);
        }

        final PageViewModel pageModel = getPage();

        // check for stale bitmaps
        if (pageModel == null || pageOrientation.getPage() != pageModel.getPage() || pageOrientation.getOrientation() != mPageOrientation)
        {
            Log.verbose("Not using image: " + toString());
            bitmapHolder.release();
            if (Log.isDebug())
            {
                Log.debug("page or orientation changed, not using this image");
            }
            return;
        }

        // when an image is already shown, follow up images are ignored unless
        // they are wider, match the expected size or can reuse the tiles
        int imageWidth = tiledBitmapHolderObject.width;
        int imageHeight = tiledBitmapHolderObject.height;

        final boolean isThumbnail = ImagePurpose.isSizeThumbnail(purpose);
        // A thumbnail can be added on top while the full-size holder and its tiles are kept, but
        // only when the image view has tiling enabled and a full-size holder exists.
        final boolean shouldReuseTiles = mImageView.isTilesEnabled() && isThumbnail && mBitmapHolder != null;
        Assertions.assertTrue(mImageSize != null);

        // Drops results no wider than what is shown, unless they exactly match mImageSize or can
        // reuse tiles. Example: showing a 1000-wide image with target 1000x1400, a 250x350
        // thumbnail is dropped, while a 1000x1400 re-render is accepted.
        final boolean thumbnailIsReceivedWhilePageIsScrolledByDrag = mHasImage
                && mCurrentImageWidth >= imageWidth
                && !mImageSize.equals(imageWidth, imageHeight)
                && !shouldReuseTiles;

        if (thumbnailIsReceivedWhilePageIsScrolledByDrag)
        {
            if (Log.isDebug())
            {
                Assertions.assertTrue(mPage != null);
                Log.warn("image received not of expected size, not using this image"
                        + ", pageIndex: " + mPage.getIndexInIssue()
                        + ", mCurrentImageWidth: " + mCurrentImageWidth
                        + ", mImageSize: " + mImageSize
                        + ", new size: " + imageWidth + "x" + imageHeight
                );
            }
            bitmapHolder.release();
            return;
        }

        // A full-size result for a normal-purpose view is used only while the view is on screen.
        if (!ImagePurpose.isSizeThumbnail(mImagePurpose)
                && !isThumbnail
                && !mAppeared)
        {
            Log.debug("not using this image, 'not appeared'");
            Log.verbose("Releasing because not appeared " + toString());
            bitmapHolder.release();
            return;
        }

        // reuse tiles if possible
        if (!shouldReuseTiles)
        {
            releaseBitmapHolder();
            clearImageViewTiles(true);
        }

        // thumbnails and non thumbnails are kept in separate holders
        if (isThumbnail)
        {
            // The previous thumbnail is released before the field is replaced, so at most one
            // thumbnail stays retained.
            releaseThumbnailBitmapHolder();
            mThumbnailBitmapHolder = bitmapHolder;
        }
        else
        {
            mBitmapHolder = bitmapHolder;
        }

        takeBitmap(bitmapHolder, isThumbnail);
    }

    /**
     * Tracks a single-finger tap across the gesture. Down records the start, a second pointer or a
     * move past the threshold cancels it, and up hit-tests the links. Cancel always clears the
     * tap.
     */
    public void onSpreadViewTouchEvent(final MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            mInitialSpreadViewTouchEvent = event;

            // if this is multitouch (two fingers dragging page), don't handle the link
            mCanHandleLinkTap = event.getPointerCount() <= 1;
        }
        else if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN)
        {
            // if touch with two points, then cancel
            if (event.getPointerCount() > 1)
            {
                mCanHandleLinkTap = false;
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            if (mCanHandleLinkTap)
            {
                mCanHandleLinkTap = isLinkTapCanceledByMove(event, mInitialSpreadViewTouchEvent);
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            mInitialSpreadViewTouchEvent = null;

            if (mCanHandleLinkTap)
            {
                Assertions.assertTrue(mPage != null);
                Assertions.assertTrue(mPageOrientation != null);

                PageOrientation pageOrientation = mPage.getPageOrientation(mPageOrientation);
                List<ContentDataLink> cachedLinks = pageOrientation.getLinks();

                if (cachedLinks == null) return;

                Size pageSize = pageOrientation.getPageSize();

                // scale link areas from page size to the view width
                float contentScale = getWidth() / pageSize.width;

                // Walks from the last link to the first and opens only the first hit. Where link
                // areas overlap, a link later in the list wins.
                ListIterator<ContentDataLink> li = cachedLinks.listIterator(cachedLinks.size());

                while (li.hasPrevious())
                {
                    ContentDataLink linkObject = li.previous();

                    RectF area = linkObject.getArea();
                    float x0 = (area.left * contentScale);
                    float y0 = (area.top * contentScale);
                    float x1 = (area.right * contentScale);
                    float y1 = (area.bottom * contentScale);
                    float x = event.getX();
                    float y = event.getY();

                    if (x0 <= x && x <= x1 && y0 <= y && y <= y1)
                    {
                        openLink(linkObject);
                        break;
                    }
                }
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            mInitialSpreadViewTouchEvent = null;
            mCanHandleLinkTap = false;
        }
    }

    /**
     * Chooses the thumbnail size from the spread orientation, not the page orientation. Returns
     * null when either the page or the spread orientation is unset.
     */
    public Size optimalThumbnailSize()
    {
        PageViewModel page = getPage();
        Orientation orientation = getSpreadOrientation();

        if (page == null || orientation == null)
        {
            Log.warn("Page or orientation is null.");
            return null;
        }
        else
        {
            Assertions.assertTrue(orientation.isValid());
            return page.thumbnailSizeForSpreadOrientation(orientation);
        }
    }

    /**
     * Prepares the view for reuse on the main thread. Nulling the render queue cancels pending
     * work and makes later setImageSize calls return early. The listener is removed from the
     * current page orientation while mPage still names it.
     */
    public void recycle()
    {
        Log.verbose(toString());

        Assertions.assertMainThread();

        if (mImageRenderQueue != null)
        {
            mImageRenderQueue.cancelRenderings(this);
            mImageRenderQueue = null;
        }

        releaseBitmapHolder();
        releaseThumbnailBitmapHolder();

        removeAdView();
        clearImageViewImage();

        clearThumbnailProcessingListening();
    }

    /**
     * Binds a page and orientations. A call with the same page, page orientation and interactivity
     * changes nothing. Changing the page or orientation clears images and holders and cancels
     * renders. mImageSize is reset, so no rendering starts until setImageSize is called again.
     */
    public void set(
            final PageViewModel page,
            final Orientation pageOrientation,
            final Orientation spreadOrientation,
            final boolean interactive)
    {
        if (mPage == page && mPageOrientation == pageOrientation && mInteractive == interactive)
        {
            // no change
            return;
        }

        boolean pageChanged = mPage != page;

        if (pageChanged || mPageOrientation != pageOrientation)
        {
            clearImageViewImage();
            clearImageViewTiles(true);
            releaseBitmapHolder();
            releaseThumbnailBitmapHolder();

            mHasImage = false;
            mImageSize = null;
            // -1 makes any later image count as wider than the current one in the size checks.
            mCurrentImageWidth = -1;
            updateBackgroundColor(mHasImage, page);

            if (Log.isDebug())
            {
                Log.debug("size changed, cancelling jobs on renderer: " + mImageRenderQueue);
            }

            if (mImageRenderQueue != null)
            {
                mImageRenderQueue.cancelRenderings(this);
            }

        }
        else
        {
            updateBackgroundColor(mHasImage, page);
        }

        boolean hasAd = page.isAdPage();

        // An existing ad view is kept only when the same page is rebound and it is still an ad
        // page; otherwise it is removed.
        if (pageChanged || !hasAd)
        {
            removeAdView();
        }

        mInteractive = interactive;

        if (mPage != null)
        {
            clearThumbnailProcessingListening();
        }

        mPage = page;
        mIssue = page.getIssue();
        mPageOrientation = pageOrientation;
        mSpreadOrientation = spreadOrientation;

        // Registered for the new orientation so processing events can start renders; the old
        // registration was removed above.
        mPage.getPageOrientation(mPageOrientation).addListener(this);

        if (mPage.isAdPage() && mInteractive && mAdView == null)
        {
            createAdView();
        }

        // Links are handled only when the page is interactive and its current orientation has at
        // least one link.
        mHandleLinks = mInteractive && mPage.getPageOrientation(mPageOrientation).getLinks() != null && mPage.getPageOrientation(mPageOrientation).getLinks().size() > 0;
    }

    public void setImageSize(int width, int height, int imagePurpose)
    {
        setImageSize(new IntSize(width, height), imagePurpose);
    }

    public void setPuzzlesManager(PageViewPuzzlesManager puzzlesManager)
    {
        mPageViewPuzzlesManager = puzzlesManager;
    }

    public void setVisibleRect(int l, int t, int r, int b)
    {
        mImageView.setVisibleRect(l, t, r, b);
    }

    public void setWebViewWrappers(ArrayList<MraidWebViewWrapper> webViewWrappers)
    {
        mWebViewWrappers = webViewWrappers;
    }

    /**
     * Starts rendering only when a size is known and nothing is shown yet, for example after a
     * render was skipped because processing had not finished.
     */
    public void updateImage()
    {
        if (!mHasImage && mImageSize != null)
        {
            startRenderingImage();
        }
    }

    /**
     * Old jobs are cancelled before the new size and purpose are stored, so results at the
     * previous size are not requested again. A null queue means the view was recycled, so nothing
     * is stored or started.
     */
    public void setImageSize(IntSize newImageSize, int newImagePurpose)
    {
        if (Log.isDebug())
        {
            Log.debug("setImageSize: " + newImageSize + ", imagePurpose: " + ImagePurpose.toString(mImagePurpose));
        }

        // only restart rendering when the size or purpose changed or there is no image yet
        boolean isNewImageSize = mImageSize == null || !mImageSize.equals(newImageSize) || mImagePurpose != newImagePurpose || !mHasImage;
        if (!isNewImageSize)
        {
            return;
        }


        if (mImageRenderQueue != null)
        {
            mImageRenderQueue.cancelRenderings(this);
        }
        else
        {
            // already recycled
            return;
        }

        mImagePurpose = newImagePurpose;
        mImageSize = newImageSize;
        startRenderingImage();
    }

    private final AdManager mAdManager;

    /**
     * True between didAppearOnSpread and didDisappear; it gates full-size renders and their
     * acceptance.
     */
    private boolean mAppeared;
    private AdView mAdView;
    private boolean mAttachedToWindow = false;
    private final TilingImageView mImageView;
    /**
     * The down event of the current gesture; it is cleared on up and cancel.
     */
    private MotionEvent mInitialSpreadViewTouchEvent;
    private boolean mCanHandleLinkTap;
    private ArrayList<MraidWebViewWrapper> mWebViewWrappers;
    private boolean mDisposed = false;
    private boolean mHandleLinks;
    private String mIssuePresentationIdentifier;
    private IssueViewModel mIssue;
    /**
     * Width of the last image that set the full size, used to decide whether newer results are
     * worth showing.
     */
    private int mCurrentImageWidth;
    /**
     * Purpose flags from ImagePurpose; the size part tells whether this view wants thumbnails or
     * normal-size images.
     */
    private int mImagePurpose;
    /**
     * Target render size; null until setImageSize is called after a binding, which blocks
     * rendering.
     */
    private IntSize mImageSize;
    private PageViewModel mPage;
    private Orientation mPageOrientation;
    private Orientation mSpreadOrientation;
    /**
     * True once any bitmap has been taken since the last binding change.
     */
    private boolean mHasImage;
    private boolean mInteractive;
    private ImageRenderQueue mImageRenderQueue;

    private PageViewPuzzlesManager mPageViewPuzzlesManager;

    /**
     * Retained full-size result; released on replacement, binding change, detach, dispose and
     * recycle.
     */
    private ReferenceCount<TiledBitmap> mBitmapHolder;
    /**
     * Retained thumbnail result; it stays alongside the full-size holder so it can be re-shown on
     * disappearance.
     */
    private ReferenceCount<TiledBitmap> mThumbnailBitmapHolder;
    private final Set<ReferenceCount<TiledBitmap>> mTiles = new HashSet<>();

    private static long sInstanceCount;
}
