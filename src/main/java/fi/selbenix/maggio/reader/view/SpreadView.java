/*
 * Displays one spread of an issue, meaning one or two pages, inside a zoomable view, together with
 * any HTML and crossword overlays and a bookmark button bar. Calling set() binds a SpreadViewModel
 * and reuses existing PageViews in order. It then sets mForceLayout and requests layout. The inner
 * ZoomContainerView places each page using the frames from SpreadViewModel.frameForPage, and the
 * outer onLayout sets the zoom limits, positions the overlays and places the button bar. Callers
 * then drive the lifecycle through didAppearAt() and didDisappear(). ZoomView callbacks swap page
 * image sizes while zooming and update the visible rects during pans, and touches are copied to
 * pages that handle links. The inner class reads the outer fields mSpread, mInteractive,
 * mForceOnePageLayout and mForceLayout.
 */
package fi.selbenix.maggio.reader.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import fi.selbenix.ads.DoubleTapListener;
import fi.selbenix.ads.KeyValueStore;
import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.analytics.AnalyticsUtils;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.AdsPrivateApi;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel;
import fi.selbenix.maggio.reader.crosswords.PageViewPuzzlesManager;
import fi.selbenix.maggio.reader.model.HtmlOverlay;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.util.ImagePurpose;

import java.util.ArrayList;
import java.util.List;

/**
 * Both constructors take extra arguments and neither has the (Context, AttributeSet) form, so this
 * view can only be created in code, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class SpreadView extends ZoomView {
    /**
     * This is the only zoomed child. Every PageView is added to it, so all pages are transformed
     * together.
     */
    private final ZoomContainerView mZoomContainerView;
    /**
     * The bookmark and share bar is added directly to this view rather than to the zoomed
     * container. It is positioned by hand in onLayout and is only shown while the spread is
     * selected.
     */
    private final View mButtonsContainer;
    /**
     * Its density converts overlay intrinsic sizes into pixels. It is also passed to the crossword
     * puzzle managers.
     */
    private final DisplayMetrics mDisplayMetrics;
    
    private SpreadViewModel mSpread;
    private Orientation mOrientation;
    /**
     * When false, pages are rendered at thumbnail size, overlays are removed and the view is not
     * clickable.
     */
    private boolean mInteractive;
    /**
     * Set by set() and setSelected(). Both onLayout methods then redo their work even when the
     * bounds have not changed. Only the outer onLayout clears it, and only while the spread is not
     * zoomed.
     */
    private boolean mForceLayout;
    /**
     * Passed to frameForPage as two of its flags: it disables the two-page layout and forces a
     * single page.
     */
    private boolean mForceOnePageLayout;
    private final BookmarksGateway mBookmarksGateway;
    private final String mIssuePresentationIdentifier;
    private final boolean mEnableCrosswords;
    
    /**
     * Holds the page views in the order of mSpread.getPages(). It is null before the first set()
     * call and after recycle().
     */
    private ArrayList<PageView> mPageViews;
    /**
     * Either side can be null, for example on a single-page spread. A page that is neither the
     * left nor the right page is kept only in mPageViews.
     */
    private PageView mLeftPageView;
    private PageView mRightPageView;
    /**
     * Image sizes captured when zooming starts and restored when it ends. They are null outside a
     * zoom gesture.
     */
    private IntSize mPreZoomLeftPageImageSize;
    private IntSize mPreZoomRightPageImageSize;
    /**
     * Gates canBeZoomed(). It also makes didAppearAt() notify all pages through
     * didAppearOnSpread() only once per appearance, until didDisappear() resets it.
     */
    private boolean mAppeared;
    private boolean mSelected = false;
    /**
     * A single Paint reused on every draw of the selection frame; it is reconfigured each time
     * before use.
     */
    private final Paint mSelectedFramePainter = new Paint();
    private final int mSelectedColor;
    /**
     * The base purpose, combined through ImagePurpose.withSizeNormal or withSizeThumbnail
     * depending on whether the page renders at full size or as a thumbnail.
     */
    private final int mImagePurpose;
    
    /**
     * Uses a transparent selection colour and no bookmarks gateway. As a result
     * areBookmarksEnabled() returns false and the bookmark button stays hidden.
     */
    public SpreadView(Context context,
                      int imagePurpose,
                      String issuePresentationIdentifier,
                      boolean enableCrosswords) {
        this(context, imagePurpose, Color.TRANSPARENT, null, issuePresentationIdentifier, enableCrosswords);
    }
    
    public SpreadView(Context context,
                      int imagePurpose,
                      int selectedColor,
                      BookmarksGateway bookmarksGateway,
                      String issuePresentationIdentifier,
                      boolean enableCrosswords) {
        super(context);
        
        mImagePurpose = imagePurpose;
        mSelectedColor = selectedColor;
        mBookmarksGateway = bookmarksGateway;
        mIssuePresentationIdentifier = issuePresentationIdentifier;
        mEnableCrosswords = enableCrosswords;
        
        // The container fills this view. The outer onLayout lays it out at full size whenever the
        // spread is not zoomed.
        mZoomContainerView = new ZoomContainerView(context);
        mZoomContainerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mZoomContainerView);
        
        setZoomedView(mZoomContainerView);
        
        if(IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            setBackgroundColor(0xff00ff88);
            mZoomContainerView.setBackgroundColor(Color.RED);
        }
        
        mDisplayMetrics = getResources().getDisplayMetrics();
        
        // Inflated without a parent and then added as a direct child. onMeasure measures it with
        // an unspecified spec so it takes its own preferred size.
        mButtonsContainer = View.inflate(context, R.layout.spread_buttons, null);
        addView(mButtonsContainer);
    }
    
    @Override
    public boolean canBeZoomed() {
        // Zooming is refused until didAppearAt() has marked the spread as appeared, even when
        // ZoomView itself would allow it.
        return mAppeared && super.canBeZoomed();
    }
    
    /**
     * Releases every page view but keeps mPageViews and the container's children, unlike
     * recycle(), which also clears them.
     */
    public void dispose() {
        if(mPageViews != null) {
            for(PageView view : mPageViews) {
                view.dispose();
            }
        }
    }
    
    /**
     * With only one page present, that page is returned; with none, the result is null. With two
     * pages, the left page's right edge and the right page's left edge are mapped into screen x
     * using translation + scale * x and compared with the view centre. Example: width 1000 gives
     * centre 500. With scale 1, translate -100 and a left page at 0..500, the left max is 400 and
     * the right min is 400, so the right page wins. With translate +100, the left max is 600, so
     * the left page wins.
     */
    public PageView getCentermostPageView() {
        if(getLeftPageView() == null) {
            return getRightPageView();
        } else if(getRightPageView() == null) {
            return getLeftPageView();
        }
        
        float center = getWidth() / 2.0f; 
        // This maps the left page's right edge from container coordinates into view pixels, using
        // the current zoom scale and horizontal translation.
        float leftPageViewHorizontalMax = getCurrentTranslateX() + (getCurrentScale() * (getLeftPageView().getX() + getLeftPageView().getWidth()));
        float rightPageViewHorizontalMin = getCurrentTranslateX() + (getCurrentScale() * getRightPageView().getX());
        
        // The right page is chosen only when both edges lie at or left of the centre. In every
        // other arrangement, including a tie straddling the centre, the left page is returned.
        if(!(leftPageViewHorizontalMax > center) && !(rightPageViewHorizontalMin > center)) {
            return getRightPageView();
        } else {
            return getLeftPageView();
        }
    }
    
    public PageView getLeftPageView() {
        return mLeftPageView;
    }
    
    public ArrayList<PageView> getPageViews() {
        return mPageViews;
    }
    
    public PageView getRightPageView() {
        return mRightPageView;
    }
    
    public SpreadViewModel getSpread() {
        return mSpread;
    }
    
    public boolean isInteractive() {
        return mInteractive;
    }
    
    /**
     * A constant false, so the share button is always hidden and only the bookmark button can make
     * the button bar worth laying out.
     */
    private static boolean isShareEnabled() {
        return false;
    }
    
    /**
     * Bookmarks are enabled exactly when a gateway was passed to the constructor.
     */
    private boolean areBookmarksEnabled() {
        return mBookmarksGateway != null;
    }
    
    /**
     * Recomputes the layout only when the bounds changed or mForceLayout is set. In that case it
     * lays out the container unless zoomed, recomputes the zoom limits, positions each page's
     * overlays, and places the button bar if it is visible.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        final int width = (right - left);
        final int height = (bottom - top);
        
        if(changed || mForceLayout) {
            // While zoomed, the container keeps its transformed frame. Because mForceLayout then
            // stays set, the next unzoomed layout redoes the page placement.
            if(!isZoomed()) {
                mZoomContainerView.layout(0, 0, width, height);
                // Cleared only after the container's layout call, because
                // ZoomContainerView.onLayout runs inside that call and reads this flag to decide
                // whether to place the pages again.
                mForceLayout = false;
            }
            
            if(mPageViews != null) {
                // Starts at 1 so the maximum never drops below the minimum zoom. Each page can
                // raise it to its maximum zoomed width divided by its current width. Example: a
                // maximum zoomed width of 3000 over a page view width of 1000 allows a zoom of 3.
                float maximumReasonableZoom = 1.0f;
                for(PageView view : mPageViews) {
                    PageViewModel page = view.getPage();
                    Orientation orientation = view.getPageOrientation();
                    
                    if((page == null) || (orientation == null)) {
                        Log.warn("Page or orientation is null.");
                        continue;
                    }
                    
                    maximumReasonableZoom = Math.max(maximumReasonableZoom, page.maximumZoomedViewSizeForOrientation(orientation).width / view.getWidth());
                    // Overlays are positioned from the page view's current frame, which the
                    // container's onLayout has just set when the spread is not zoomed.
                    layoutOverlayViews(view);
                }
                
                // With no page views, the zoom is pinned to exactly 1, which disables zooming in
                // practice.
                setMinZoom(1.0f);
                setMaxZoom(maximumReasonableZoom);
            } else {
                setMinZoom(1.0f);
                setMaxZoom(1.0f);
            }
            
            // The bar is placed only while selected and while at least one of its buttons can be
            // visible. Otherwise its earlier position is left unchanged.
            if(mSelected && (areBookmarksEnabled() || isShareEnabled())) {
                final int measuredWidth = mButtonsContainer.getMeasuredWidth();
                final int measuredHeight = mButtonsContainer.getMeasuredHeight();
    
                // The bar is centred horizontally, and its bottom sits one selection-frame width
                // above the view bottom. Example: width 1000 and bar width 200 give left 400;
                // height 800, frame 4 and bar height 60 give top 736.
                final int selectedPageViewsLeftPosition = (width - measuredWidth) / 2;
                final int selectedPageViewsBottomPosition =
                        Math.round(height
                                - getResources().getDimension(R.dimen.maggio_selected_spread_frame_width)
                                - measuredHeight);
                mButtonsContainer.layout(selectedPageViewsLeftPosition,
                                    selectedPageViewsBottomPosition,
                                    selectedPageViewsLeftPosition + measuredWidth,
                                    selectedPageViewsBottomPosition + measuredHeight);
            }
        }
    }
    
    /**
     * The container is measured at exactly this view's size only while unzoomed. The 0 specs
     * measure the button bar as UNSPECIFIED so it reports its preferred size for onLayout.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    
        if(!isZoomed()) {
            measureChild(mZoomContainerView,
                         MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                         MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    
        mButtonsContainer.measure(0, 0);
    }
    
    /**
     * Copies of the event go to link-handling pages before normal dispatch. Zoom and pan handling
     * in ZoomView still receives the original event, and its result is returned.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // If a PageView handles links, touches are forwarded to that PageView as well.
        if((mLeftPageView != null) && mLeftPageView.handlesLinks()) {
            forwardTouchEvent(mLeftPageView, event);
        }
        if((mRightPageView != null) && mRightPageView.handlesLinks()) {
            forwardTouchEvent(mRightPageView, event);
        }
        
        return super.dispatchTouchEvent(event);
    }
    
    @Override
    public void onPan(float deltaX, float deltaY) {
        float scale = getCurrentScale();
        float xscroll = getContentOriginX();
        float yscroll = getContentOriginY();
        
        // Converts the proposed viewport after the pan into content coordinates, then each page
        // gets the part of that viewport that covers it. The scale is used for both axes, so the
        // zoom is assumed to be uniform.
        int view_x0 = (int) (-deltaX - xscroll * scale);
        // The vertical origin is computed the same way as the horizontal one, using the pan delta
        // and the content origin scaled into view pixels.
        int view_y0 = (int) (-deltaY - yscroll * scale);
        // The far corner is the near corner plus the view size in view pixels; the division by
        // scale below turns both corners into page units.
        int view_x1 = view_x0 + getWidth();
        int view_y1 = view_y0 + getHeight();
        
        // Example: scale 2, content origin 0, deltaX -100 and width 1000 give view_x0 100 and
        // view_x1 1100, which become page_x0 50 and page_x1 550.
        int page_x0 = (int) (view_x0 / scale);
        int page_y0 = (int) (view_y0 / scale);
        int page_x1 = (int) (view_x1 / scale);
        int page_y1 = (int) (view_y1 / scale);
        
        // With two pages, the left page gets the horizontal range clamped to 0..its width. The
        // right page gets the range shifted left by the left page's width and origin, clamped to
        // 0..its right edge. Example: left width 500, origin 0, page_x 450..950 gives the left
        // page 450..500 and the right page 0..450. Vertical ranges are made relative to each
        // page's top and are not clamped.
        if((mLeftPageView != null) && (mRightPageView != null)) {
            int left_page_width = mLeftPageView.getWidth();
            // The page's position is converted into content coordinates by subtracting the content
            // origin.
            int left_page_origin_x = (int) (mLeftPageView.getLeft() - xscroll);
            int left_page_origin_y = (int) (mLeftPageView.getTop() - yscroll);
            
            mLeftPageView.setVisibleRect(Helpers.clamp(page_x0, 0, left_page_width),
                                     page_y0 - left_page_origin_y,
                                     Helpers.clamp(page_x1, 0, left_page_width),
                                     page_y1 - left_page_origin_y);
            
            int right_page_right_edge = mRightPageView.getRight();
            int right_page_origin_y = (int) (mRightPageView.getTop() - yscroll);
            
            mRightPageView.setVisibleRect(Helpers.clamp(page_x0 - left_page_width - left_page_origin_x, 0, right_page_right_edge),
                                      page_y0 - right_page_origin_y,
                                      Helpers.clamp(page_x1 - left_page_width - left_page_origin_x, 0, right_page_right_edge),
                                      page_y1 - right_page_origin_y);
        } else if(mLeftPageView != null) {
            // A single page receives the whole viewport in page units, without clamping.
            mLeftPageView.setVisibleRect(page_x0, page_y0, page_x1, page_y1);
        } else if(mRightPageView != null) {
            mRightPageView.setVisibleRect(page_x0, page_y0, page_x1, page_y1);
        }
    }
    
    /**
     * Empties the container and detaches it from this view, clears the zoom listener, recycles
     * each page view and drops the list. Afterwards getPageViews() returns null, so dispose() and
     * both layout passes skip the pages.
     */
    public void recycle() {
        mZoomContainerView.recycle();
        removeView(mZoomContainerView);
        setZoomViewListener(null);
        
        ArrayList<PageView> pageViews = getPageViews();
        if(pageViews != null) {
            for(PageView view : pageViews) {
                view.recycle();
            }
        }
        
        mPageViews = null;
    }
    
    /**
     * Binds a spread to this view, reusing existing page views in order. The spread is compared by
     * identity, so an equal but distinct model still rebinds.
     */
    public void set(SpreadViewModel spread,
                    Orientation orientation,
                    boolean interactive) {
        if(Log.isDebug()) {
            Log.debug("set, spread: " + spread);
        }
        if((mSpread == spread) && (mOrientation == orientation) && (mInteractive == interactive)) {
            return;
        }
        
        mSpread = spread;
        mOrientation = orientation;
        mInteractive = interactive;
        setClickable(mInteractive);
        
        // A spread with a forced page orientation renders in that orientation. PageView.set still
        // receives the real orientation as its second orientation argument.
        Orientation renderOrientation = mOrientation;
        if(mSpread.hasForcedPageOrientation()) {
            renderOrientation = mSpread.getForcedPageOrientation();
        }
        
        ArrayList<PageView> pageViewsToReuse = null;
        if(mPageViews != null) {
            // A copy is taken so reuse can consume views from the front. Any views still left in
            // it after the loop belong to the old spread only and are detached.
            pageViewsToReuse = new ArrayList<>(mPageViews);
        }
        
        mLeftPageView = null;
        mRightPageView = null;
        boolean leftPageViewIsReused = false;
        boolean rightPageViewIsReused = false;
        
        ArrayList<PageView> pageViews = new ArrayList<>();
        for(PageViewModel page : mSpread.getPages()) {
            boolean pageViewIsReused;
            PageView view;
            // Old views are reused in order. Example: going from two old views to one new page
            // reuses the first view and removes the second; going from one old view to two pages
            // reuses the first and creates a second.
            if((pageViewsToReuse != null) && (pageViewsToReuse.size() > 0)) {
                pageViewIsReused = true;
                view = pageViewsToReuse.get(0);
                pageViewsToReuse.remove(0);
            } else {
                pageViewIsReused = false;
                view = new PageView(getContext(), Maggio.getInstance().getImageRenderQueue(), mIssuePresentationIdentifier);
            }
            
            view.set(page, renderOrientation, mOrientation, mInteractive);
            
            // The page is matched against the spread's left and right pages by identity. When both
            // are the same page, only the left slot is filled.
            if(mSpread.getLeftPage() == page) {
                mLeftPageView = view;
                leftPageViewIsReused = pageViewIsReused;
            } else if(mSpread.getRightPage() == page) {
                mRightPageView = view;
                rightPageViewIsReused = pageViewIsReused;
            }
            
            pageViews.add(view);
            
            // Reused views are already children of the container. Adding them again would fail
            // because a view can have only one parent.
            if(!pageViewIsReused) {
                mZoomContainerView.addView(view);
            }
    
            // Interactive spreads configure the web and crossword overlays for each page.
            // Otherwise all auxiliary views are removed, which happens again on each iteration.
            if(mInteractive) {
                configureOverlay(renderOrientation, page, view);
            } else {
                removeAllAuxiliaryViews();
            }
        }
        
        // These old views have no page in the new spread, so they are told they disappeared and
        // are removed from the container.
        if(pageViewsToReuse != null) {
            for(PageView view : pageViewsToReuse) {
                view.didDisappear();
                mZoomContainerView.removeView(view);
            }
        }
        
        // Only reused views are asked to refresh their image here; newly created views are
        // skipped.
        if(leftPageViewIsReused) {
            mLeftPageView.updateImage();
        }
        
        if(rightPageViewIsReused) {
            mRightPageView.updateImage();
        }
        
        if(IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            if(mLeftPageView != null) {
                mLeftPageView.setBackgroundColor(0xff8f7845);
            }
            if(mRightPageView != null) {
                mRightPageView.setBackgroundColor(0xff45788f);
            }
        }
        
        // Published after the loop so the layout passes never see a partly built list.
        mPageViews = pageViews;
        // Forces the next layout passes to place the pages even when the bounds are unchanged, and
        // refreshes the bookmark tint for the new spread.
        mForceLayout = true;
        configureButtons();
        if(!isInLayout()) { // mForceLayout handles the explicit case.
            requestLayout();
        }
    }
    
    /**
     * Calls didAppear only on page views whose page GUID equals the given page's GUID. Then, only
     * on the first call since the last disappearance, every page view gets didAppearOnSpread. If
     * no page views exist, nothing happens and mAppeared stays false.
     */
    public void didAppearAt(Page page) {
        if(mPageViews != null) {
            for(PageView pageView : mPageViews) {
                PageViewModel pageModel = pageView.getPage();
                if(pageModel != null) {
                    String pageGuid = pageModel.getPage().getGuid();
                    if(pageGuid != null && pageGuid.equals(page.getGuid())) {
                        pageView.didAppear();
                    }
                }
            }
            
            if(!mAppeared) {
                Log.info("didAppear() " + this);
                mAppeared = true;
    
                for(PageView view : mPageViews) {
                    view.didAppearOnSpread();
                }
            }
        }
    }
    
    public void didDisappear() {
        this.didDisappear(false);
    }
    
    /**
     * Has an effect only while appeared. Zoom is reset unless preserveZoom is true or the hosting
     * activity is finishing. Then every page view is told it disappeared.
     */
    public void didDisappear(boolean preserveZoom) {
        if(mAppeared) {
            Log.info("didDisappear() " + this);
            mAppeared = false;
            
            boolean doResetZoom = !preserveZoom;
            
            Context context = getContext();
            // The finishing check only applies when the context is an Activity; any other context
            // leaves the reset decision to preserveZoom.
            if(context instanceof Activity) {
                Activity activity = (Activity) context;
                if(activity.isFinishing()) {
                    doResetZoom = false;
                }
            }
            
            if(doResetZoom) {
                resetZoom();
            }
            
            if(mPageViews != null) {
                for(PageView view : mPageViews) {
                    view.didDisappear();
                }
            }
        }
    }
    
    /**
     * Requests layout only when the value actually changes. mForceLayout is not set here, so the
     * page frames are recomputed only if the layout reports changed bounds.
     */
    public void setForceOnePageLayout(boolean forceOnePageLayout) {
        if(mForceOnePageLayout != forceOnePageLayout) {
            mForceOnePageLayout = forceOnePageLayout;
            if(!isInLayout()) {
                requestLayout();
            }
        }
    }
    
    /**
     * Shows or hides the button bar and forces a layout pass so the bar is placed inside the
     * selection frame. dispatchDraw uses mSelected to draw the frame.
     */
    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
        mButtonsContainer.setVisibility(selected ? View.VISIBLE : View.GONE);
        mForceLayout = true;
        requestLayout();
    }
    
    /**
     * The frame is drawn after the children so it sits on top of the pages. As a stroke it
     * straddles the view edges, so part of its width falls outside the canvas.
     */
    @Override
    public void dispatchDraw(final Canvas canvas) {
        super.dispatchDraw(canvas);
        
        if(mSelected) {
            mSelectedFramePainter.setColor(mSelectedColor);
            mSelectedFramePainter.setStyle(Paint.Style.STROKE);
            mSelectedFramePainter.setStrokeWidth(getResources().getDimension(R.dimen.maggio_selected_spread_frame_width));
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mSelectedFramePainter);
        }
    }
    
    /**
     * Saves each side's current image size. Then every page view is switched to its maximum zoomed
     * render size for the duration of the gesture. Pages with a missing model or orientation are
     * skipped with a warning.
     */
    @Override
    public void onZoomingBegan() {
        if(getLeftPageView() != null) {
            mPreZoomLeftPageImageSize = getLeftPageView().getImageSize();
        } else {
            mPreZoomLeftPageImageSize = null;
        }
    
        if(getRightPageView() != null) {
            mPreZoomRightPageImageSize = getRightPageView().getImageSize();
        } else {
            mPreZoomRightPageImageSize = null;
        }
        
        if(mPageViews != null) {
            for(PageView view : mPageViews) {
                PageViewModel page = view.getPage();
                Orientation orientation = view.getPageOrientation();
                
                if((page == null) || (orientation == null)) {
                    Log.warn("Page or orientation is null.");
                    continue;
                }
                
                IntSize maximumZoomedRenderSize = page.maximumZoomedRenderSizeForOrientation(orientation);
                view.setImageSize(maximumZoomedRenderSize, ImagePurpose.withSizeNormal(mImagePurpose));
            }
        }
    }
    
    /**
     * Restores the saved sizes and resets each side's visible rect to the full image. On a
     * single-page spread the missing side takes the else branch and logs an error.
     */
    @Override
    public void onZoomingEnded() {
        if((getLeftPageView() != null) && (mPreZoomLeftPageImageSize != null)) {
            getLeftPageView().setImageSize(mPreZoomLeftPageImageSize, ImagePurpose.withSizeNormal(mImagePurpose));
            getLeftPageView().setVisibleRect(0, 0, mPreZoomLeftPageImageSize.width, mPreZoomLeftPageImageSize.height);
        } else {
            Log.error("Pre-zoom image size is null");
        }
        
        if((getRightPageView() != null) && (mPreZoomRightPageImageSize != null)) {
            getRightPageView().setImageSize(mPreZoomRightPageImageSize, ImagePurpose.withSizeNormal(mImagePurpose));
            getRightPageView().setVisibleRect(0, 0, mPreZoomRightPageImageSize.width, mPreZoomRightPageImageSize.height);
        } else {
            Log.error("Pre-zoom image size is null");
        }
        
        // Cleared so the next zoom start captures fresh sizes, and so a stray end without a start
        // only logs.
        mPreZoomLeftPageImageSize = null;
        mPreZoomRightPageImageSize = null;
    }
    
    @Override
    public String toString() {
        SpreadViewModel spread = getSpread();
        return super.toString() + "{ spreadIndex = " + ((spread != null) ? spread.getIndexInIssue() : "unknown") + " }";
    }
    
    /**
     * Updates the web view and crossword positions for one page, then refreshes the content
     * transform.
     */
    private void layoutOverlayViews(PageView view) {
        layoutWebViews(view);
        layoutCrosswords(view);
        
        updateContentTransform();
    }
    
    /**
     * Only the first wrapper is positioned. The web view keeps the overlay's intrinsic size in
     * pixels, and the auxiliary view receives the scale that maps it onto the page. Example:
     * intrinsic width 400 at density 2 gives 800 px; a page width of 1200 gives scaleX 1.5, so
     * right = left + 1200 / 1.5 = left + 800. Only scaleX is passed as the original scale.
     */
    private void layoutWebViews(PageView view) {
        ArrayList<MraidWebViewWrapper> webViewWrappers = view.getWebViewWrappers();
        if(webViewWrappers == null || webViewWrappers.size() == 0) {
            return;
        }
        
        MraidWebViewWrapper webViewWrapper = webViewWrappers.get(0);
        
        Orientation orientation = view.getPageOrientation();
        PageViewModel page = view.getPage();
        
        if((page == null) || (orientation == null)) {
            Log.warn("Page or orientation is null.");
            return;
        }
    
        PageOrientation pageOrientation = page.getPageOrientation(orientation);
        HtmlOverlay overlay = getHtmlOverlay(pageOrientation);
        if(overlay == null) {
            Log.error("No overlay found.");
            return;
        }
        
        float overlayWidth = (overlay.getIntrinsicSize().width * mDisplayMetrics.density);
        float overlayHeight = (overlay.getIntrinsicSize().height * mDisplayMetrics.density);
        float scaleX = ((float) view.getWidth()) / overlayWidth;
        float scaleY = ((float) view.getHeight()) / overlayHeight;
        int left = view.getLeft();
        int top = view.getTop();
        int right = left + (int) (view.getWidth() * (1.0f / scaleX));
        int bottom = top + (int) (view.getHeight() * (1.0f / scaleY));
        webViewWrapper.getWebView().layout(left, top, right, bottom);
        
        AuxiliaryView auxiliaryView = getAuxiliaryView(webViewWrapper.getWebView());
        
        if(auxiliaryView == null) {
            Log.warn("Auxiliary view is null.");
        } else {
            auxiliaryView.setOriginalScale(scaleX);
            auxiliaryView.setOriginalPosition(left, top);
        }
    }
    
    /**
     * Returns the first HTML overlay of the orientation, or null when the orientation or its
     * overlay list is null.
     */
    private static HtmlOverlay getHtmlOverlay(PageOrientation pageOrientation) {
        if(pageOrientation == null) {
            Log.error("pageOrientation is null");
            return null;
        }
        
        List<HtmlOverlay> pageOrientationHtmlOverlays = pageOrientation.getHtmlOverlays();
        if(pageOrientationHtmlOverlays == null) {
            return null;
        }
        
        return pageOrientationHtmlOverlays.get(0);
    }
    
    /**
     * Does nothing for pages without a puzzle manager. Otherwise it passes the page size and the
     * page view's frame; note that top is passed before left.
     */
    private static void layoutCrosswords(PageView view) {
        PageViewPuzzlesManager puzzlesManager = view.getPuzzlesManager();
        if(puzzlesManager == null) {
            return;
        }
        
        PageViewModel page = view.getPage();
        Orientation orientation = view.getPageOrientation();
    
        if((page == null) || (orientation == null)) {
            Log.warn("Page or orientation is null.");
            return;
        }
        
        PageOrientation pageOrientation = page.getPageOrientation(orientation);
    
        puzzlesManager.updateLayout(pageOrientation.getPageSize(),
                                    view.getTop(),
                                    view.getLeft(),
                                    view.getWidth(),
                                    view.getHeight());
    }
    
    /**
     * Web overlays are configured first, then crosswords, for the same page and render
     * orientation.
     */
    private void configureOverlay(Orientation orientation, PageViewModel page, PageView view) {
        configureWebViewsOverlays(orientation, page, view);
        configureCrosswordsOverlays(orientation, page, view);
    }
    
    /**
     * With no overlay, the existing web views are removed from the auxiliary views. With an
     * overlay whose URL matches the current wrapper's URL, the wrapper is kept and brought to the
     * front instead of being reloaded. In any other case the old web view is replaced by a freshly
     * loaded one.
     */
    private void configureWebViewsOverlays(Orientation orientation, PageViewModel page, PageView view) {
        PageOrientation pageOrientation = page.getPageOrientation(orientation);
        final HtmlOverlay overlay = getHtmlOverlay(pageOrientation);
        ArrayList<MraidWebViewWrapper> existingWebViewWrappers = view.getWebViewWrappers();
        
        if(overlay == null) {
            if(existingWebViewWrappers != null)
            {
                for(MraidWebViewWrapper webViewWrapper : existingWebViewWrappers) {
                    removeAuxiliaryView(webViewWrapper.getWebView());
                }
            }
            return;
        }
        
        // The URL comparison below decides whether the existing web view can be kept.
        String newWebViewUrl = page.getIndexHtmlPathUrl(overlay);
        
        String existingWebViewUrl = null;
        MraidWebViewWrapper existingWebViewWrapper = null;
        if(existingWebViewWrappers != null) {
            existingWebViewWrapper = existingWebViewWrappers.get(0);
        }
        
        if(existingWebViewWrapper != null) {
            existingWebViewUrl = existingWebViewWrapper.getUrl();
            
            if((existingWebViewUrl != null) && existingWebViewUrl.equals(newWebViewUrl)) {
                existingWebViewWrapper.getWebView().bringToFront();
                return;
            }
        }
        
        if(existingWebViewWrapper != null) {
            removeAuxiliaryView(existingWebViewWrapper.getWebView());
        }
        
        // The new wrapper is registered as an auxiliary view and stored as the page view's only
        // wrapper, which layoutWebViews reads.
        MraidWebViewWrapper webViewWrapper = createWebViewWrapper(newWebViewUrl);
        AuxiliaryView webViewContainer = new AuxiliaryView(webViewWrapper.getWebView());
        addAuxiliaryView(webViewContainer);
        
        ArrayList<MraidWebViewWrapper> array = new ArrayList<>();
        array.add(webViewWrapper);
        view.setWebViewWrappers(array);
    }

    /**
     * Double taps inside the web view are converted into this view's coordinates and passed to
     * this view's own double-tap handling. The wrapper starts loading its URL before it is
     * returned.
     */
    private MraidWebViewWrapper createWebViewWrapper(String newWebViewUrl) {
        final Context context = getContext();
        
        final KeyValueStore globalKeyValueStore = Maggio.getGlobalKeyValueStore(context);
        final MraidWebViewWrapper webViewWrapper =
                new MraidWebViewWrapper(context, globalKeyValueStore,
                                        AdsPrivateApi.getNativeRequestQueue(Maggio.getInstance().getAdManager()));
        
        webViewWrapper.setDoubleTapListener(new DoubleTapListener() {
            @Override
            public void onDoubleTap(MotionEvent ev) {
                ev = convertAuxiliaryViewEventCoordinatesToZoomView(webViewWrapper.getWebView(), ev);
                SpreadView.this.onDoubleTap(ev);
            }
        });
        
        // A transparent background lets the page image beneath show through the overlay.
        webViewWrapper.getWebView().setBackgroundColor(Color.TRANSPARENT);
        webViewWrapper.getWebView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webViewWrapper.setUrl(newWebViewUrl);
        webViewWrapper.load();
        return webViewWrapper;
    }
    
    /**
     * When crosswords are disabled, nothing is changed, including any existing manager. When the
     * page has crosswords, any old manager is invalidated and a new one replaces it on every call.
     * When the page has none, the old manager is invalidated and cleared.
     */
    private void configureCrosswordsOverlays(Orientation orientation, PageViewModel page, PageView view) {
        if(!mEnableCrosswords) {
            return;
        }
    
        PageOrientation pageOrientation = page.getPageOrientation(orientation);
    
        PageViewPuzzlesManager existingPuzzlesManager = view.getPuzzlesManager();
        CrosswordsPageModel crosswords = pageOrientation.getCrosswords();
        if(crosswords != null) {
            if(existingPuzzlesManager != null) {
                existingPuzzlesManager.invalidate();
            }
            PageViewPuzzlesManager newPuzzlesManager = new
                    PageViewPuzzlesManager(SpreadView.this,
                                           page.getGuid(),
                                           crosswords,
                                           mDisplayMetrics.density,
                                           page.getIssue().getIssueBasePath().getAbsolutePath(),
                                           () -> {
                                               // This callback reports the start of crossword
                                               // filling to the presentation's analytics listener.
                                               // It casts the context to IssueReadingActivity, so
                                               // it requires that activity as host whenever
                                               // presentation info exists.
                                               Maggio.IssuePresentationInfo presentationInfo =
                                                       Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
                                               if(presentationInfo != null) {
                                                   presentationInfo.getAnalyticsListener()
                                                           .onDidStartFillingCrossword(((IssueReadingActivity) getContext()).getAnalyticsInfo(),
                                                                                       page.getIndexInIssue(),
                                                                                       page.getContentIndexInIssue(),
                                                                                       page.getTitle(),
                                                                                       page.getKicker(),
                                                                                       page.getAnalyticsID(),
                                                                                       AnalyticsUtils.getAnalyticsOrientation(mOrientation));
                                               }
                                               return null;
                                           });
            view.setPuzzlesManager(newPuzzlesManager);
        } else if(existingPuzzlesManager != null) {
            existingPuzzlesManager.invalidate();
            view.setPuzzlesManager(null);
        }
    }

    private void forwardTouchEvent(PageView view, MotionEvent event) {
        // A copy is made so the changes to its coordinates below leave the original event intact
        // for super.dispatchTouchEvent.
        MotionEvent viewEvent = MotionEvent.obtain(event);
    
        // This moves the event from this view's coordinates into the container's parent space by
        // adding the scroll and removing the container's offset.
        viewEvent.offsetLocation(getScrollX() - mZoomContainerView.getLeft(),
                                 getScrollY() - mZoomContainerView.getTop());
    
        Matrix invertedMatrix = new Matrix();
        Matrix zoomMatrix = mZoomContainerView.getMatrix();
        // The container's zoom transform is undone by applying the inverse matrix. An identity
        // matrix needs no change, and a matrix that cannot be inverted leaves the point as it is
        // and logs an error.
        if(zoomMatrix.isIdentity()) {
            // Nothing to do.
        } else if(zoomMatrix.invert(invertedMatrix)) {
            viewEvent.transform(invertedMatrix);
        } else {
            Log.error("Matrix cannot be inverted for PageView '" + view + "'.");
        }
        
        // This moves the event into the page view's local coordinates, accounting for the
        // container's scroll and the page's position.
        viewEvent.offsetLocation(mZoomContainerView.getScrollX() - view.getLeft(),
                                 mZoomContainerView.getScrollY() - view.getTop());
        
        // Any transform on the page view itself is undone the same way, giving a point relative to
        // its unscaled bounds.
        Matrix viewMatrix = view.getMatrix();
        if(viewMatrix.isIdentity()) {
            // Nothing to do.
        } else {
            invertedMatrix = new Matrix();
            if(viewMatrix.invert(invertedMatrix)) {
                viewEvent.transform(invertedMatrix);
            } else {
                Log.error("Matrix cannot be inverted for PageView '" + view + "'.");
            }
        }
    
        // Only forward events that land inside the page view.
        float newX = viewEvent.getX();
        float newY = viewEvent.getY();
        if(0.0f <= newX && newX < view.getWidth() && 0.0f <= newY && newY < view.getHeight()) {
            view.onSpreadViewTouchEvent(viewEvent);
        }
    }

    /**
     * Called from set(), so the button states follow the newly bound spread. The bookmark button
     * is hidden without a gateway; the share button is shown only when isShareEnabled() returns
     * true.
     */
    private void configureButtons() {
        final ImageButton bookmarkButton = mButtonsContainer.findViewById(R.id.bookmarkButton);
        final ImageButton shareButton = mButtonsContainer.findViewById(R.id.shareButton);
        
        if(!areBookmarksEnabled()) {
            bookmarkButton.setVisibility(View.GONE);
        } else {
            bookmarkButton.setVisibility(View.VISIBLE);
    
            // The tint matches the current spread's bookmark state. The click callbacks update it
            // after an add or a removal.
            if(isBookmark()) {
                bookmarkButton.setColorFilter(mSelectedColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                bookmarkButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
            configureBookmarkClickListener(bookmarkButton);
        }
    
        if(isShareEnabled()) {
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * A bookmark is identified by the spread's first page external index and the issue GUID, so
     * any page of a spread shares its first page's state.
     */
    private boolean isBookmark() {
        return (mBookmarksGateway != null && mSpread != null) &&
                mBookmarksGateway.isPageBookmarked(mSpread.getFirstPage().getIndexForExternalUse(),
                                                     mSpread.getSpread().getIssue().getGUID());
    }
    
    /**
     * While a request runs, the button is dimmed and disabled to block repeated taps, and each
     * callback restores it. The callback's boolean decides between updating the tint and showing
     * an error toast.
     */
    private void configureBookmarkClickListener(final ImageButton button) {
        button.setOnClickListener(v -> {
            if(mBookmarksGateway == null || mSpread == null) {
                // The button is hidden when bookmarks are disabled.
                return;
            }
            
            if(isBookmark()) {
                button.setAlpha(0.5f);
                button.setEnabled(false);
                mBookmarksGateway.removeBookmark(mSpread.getFirstPage().getIndexForExternalUse(), mSpread.getSpread().getIssue().getGUID(), added -> {
                    button.setAlpha(1.0f);
                    button.setEnabled(true);
                    if(added) {
                        button.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.ui_error_removing_bookmark), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                button.setAlpha(0.5f);
                button.setEnabled(false);
                // The same index is used both in the description text and as the bookmark key.
                final int pageIndex = mSpread.getFirstPage().getIndexForExternalUse();
                String bookmarkDescription = getResources().getString(R.string.ui_bookmark_description_template,
                                                                      mSpread.getSpread().getIssue().getProductName(),
                                                                      pageIndex);
                mBookmarksGateway.addBookmark(pageIndex, bookmarkDescription, mSpread.getSpread().getIssue().getGUID(), added -> {
                    button.setAlpha(1.0f);
                    button.setEnabled(true);
                    if(added) {
                        button.setColorFilter(mSelectedColor, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.ui_error_adding_bookmark), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
    
    /**
     * A non-static inner class, because its layout and measure read the outer spread, its flags
     * and the page view list.
     */
    public class ZoomContainerView extends ViewGroup {
        public ZoomContainerView(Context context) {
            super(context);
        }
        
        public void recycle() {
            // Iterate backwards so removals don't shift the remaining children.
            for(int i = getChildCount() - 1; i >= 0; i--) {
                removeView(getChildAt(i));
            }
        }
        
        /**
         * When the bounds changed or a layout is forced and the spread is not zoomed, each page
         * gets its frame from frameForPage. Interactive pages render at frame size with the full
         * frame visible; others use their optimal thumbnail size. The frames are then unioned into
         * the content rect given to ZoomView.
         */
        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if(changed || mForceLayout) {
                final int width = (right - left);
                final int height = (bottom - top);
                
                if(!isZoomed()) {
                    ArrayList<PageView> pageViews = getPageViews();
                    if(pageViews == null || mSpread == null) {
                        return;
                    }
                    
                    Rect contentRect = null;
                    for(PageView view : pageViews) {
                        PageViewModel page = view.getPage();
                        if(page == null) {
                            continue;
                        }
                        
                        // Two-page layout is allowed unless one page is forced. The last flag is
                        // true for non-interactive thumbnail spreads.
                        Rect rect = mSpread.frameForPage(
                            page,
                            new Size(width, height),
                            view.getSpreadOrientation(),
                            !mForceOnePageLayout,
                            mForceOnePageLayout,
                            true,
                            !mInteractive
                        );
                        
                        if(mInteractive) {
                            view.setImageSize(rect.width(), rect.height(), ImagePurpose.withSizeNormal(mImagePurpose));
                            view.setVisibleRect(0, 0, rect.width(), rect.height());
                        } else {
                            Size thumbnailSize = view.optimalThumbnailSize();
                            if(thumbnailSize != null) {
                                view.setImageSize(thumbnailSize.getIntSize(), ImagePurpose.withSizeThumbnail(mImagePurpose));
                            } else {
                                Log.warn("Optimal thumbnail size is null.");
                            }
                        }
                        
                        view.layout(rect.left, rect.top, rect.right, rect.bottom);
                        
                        // The first Rect returned by frameForPage is reused as the accumulator and
                        // grown by union. Example: frames (0,0,500,700) and (500,0,1000,700) give
                        // a content rect of (0,0,1000,700).
                        if(contentRect == null) {
                            contentRect = rect;
                        } else {
                            contentRect.union(rect);
                        }
                    }
                    
                    // If no page had a model, the content rect stays null and the previous content
                    // rect is kept.
                    if(contentRect != null) {
                        setContentRect(contentRect);
                    }
                }
            }
        }
        
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            
            // Always takes the full given size, whatever the spec modes are.
            setMeasuredDimension(width, height);
            
            // This needs to replicate the onLayout method, but use sizes instead of bounds.
            ArrayList<PageView> pageViews = getPageViews();
            if(pageViews == null || mSpread == null) {
                return;
            }
            
            for(PageView view : pageViews) {
                PageViewModel page = view.getPage();
                if(page == null) {
                    continue;
                }
                
                Rect rect = mSpread.frameForPage(
                        page,
                        new Size(width, height),
                        view.getSpreadOrientation(),
                        !mForceOnePageLayout,
                        mForceOnePageLayout,
                        true,
                        !mInteractive);
    
                // Each page view is measured at exactly the size of its frame, matching the bounds
                // onLayout later gives it.
                measureChild(view,
                             MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                             MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY));
            }
        }
    }
}
