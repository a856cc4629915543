/*
 * Feeds one fragment per spread of an issue into a SpreadPager and maps the pager's scroll stops
 * to the issue's pages. When a spread-layout issue is shown in portrait, each page is its own
 * stop; otherwise each spread is one stop. Page changes arrive from finished scrolls, programmatic
 * jumps and the first global layout, and all go through onMoveToPageStop. That method tells
 * existing spread views whether they are shown, sets the rule engine's visible pages and reports
 * navigation to analytics. Zoom callbacks from spread views can collapse a zoomed two-page
 * portrait spread into a single stop until zooming ends. A requested orientation is held as
 * pending until a size change shows a pager with the matching aspect ratio.
 */
package fi.selbenix.maggio.reader.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.analytics.AnalyticsUtils;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.FragmentStatePagerAdapter;
import fi.selbenix.maggio.reader.view.SpreadPager;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.maggio.reader.view.ViewPager;
import fi.selbenix.maggio.reader.view.ZoomView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Acts as its own page-change listener on the pager and as the zoom listener of every fragment it
 * creates, so all position and zoom state lives in the fields below.
 */
public class PagesPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, ZoomView.ZoomViewListener {

    private IssueViewModel mIssue;
    /**
     * The referent is cast to IssueReadingActivity when analytics are sent, so the activity passed
     * in must be one.
     */
    private WeakReference<Activity> mActivity;
    private Maggio.IssuePresentationInfo mIssuePresentationInfo;
    private RuleEngine mRuleEngine;
    /**
     * Orientation the stops and widths are currently laid out for; useOnePagePortraitMode throws
     * while it is still INVALID, so a valid orientation must arrive before any layout query.
     */
    private Orientation mOrientation = Orientation.INVALID;
    /**
     * Requested orientation; onSizeChanged copies it into mOrientation only once the pager's width
     * and height agree with it.
     */
    private Orientation mPendingOrientation = Orientation.INVALID;
    private boolean mEnableCrosswords;
    /**
     * Non-null only while a multi-page spread is zoomed in one-page portrait mode; its pages then
     * share one stop and getPageStopCount is one lower.
     */
    private SpreadViewModel mCurrentZoomedPortraitSpread;
    /**
     * Must be non-null whenever mBeforeZoomStopIndex or mCurrentZoomedPortraitSpread is set;
     * onMoveToPageStop throws otherwise.
     */
    private SpreadView mCurrentZoomedSpreadView;
    /**
     * Checked in onZoomingBegan and onZoomed; when it equals the view reporting onZoomed, it is
     * cleared and zooming starts for that view.
     */
    private SpreadView mStartingZoomingSpreadView;
    /**
     * True while startZooming or endZooming is changing pager and zoom state, so pager and zoom
     * callbacks fired by those changes are ignored instead of re-entering.
     */
    private boolean mManagingZoom;
    /**
     * Stop index of the collapsed spread, or -1. Each stop at or after it maps to the page one
     * higher, because the spread's two pages share one stop.
     */
    private int mBeforeZoomStopIndex = -1;
    private SpreadPager mSpreadPager;

    private PageViewModel mCurrentPage;
    /**
     * True until a global layout happens while the pager has a window token; while true,
     * setCurrentPage only records a pending page.
     */
    private boolean mFirstLayout;
    private PageViewModel mPendingCurrentPage;
    private String mPendingCurrentPageGesture;

    private PageChangeListener mPageChangeListener;
    /**
     * Pixel offset of each stop, computed lazily; null means recompute on the next
     * getPageStopPointOffset call.
     */
    private int[] mStopOffsets;
    /**
     * Last stop reached or jumped to; onScrollingFinished compares against it to ignore repeats
     * and to pick the swipe direction.
     */
    private int mLastStopIndex;
    /**
     * Set while the pager position is changed in code, so onMoveToPageStop ignores those moves;
     * onSizeChanged also uses it to detect re-entry.
     */
    private boolean mInOnSizeChanged;

    /**
     * Registers itself on the pager at once, so pager callbacks can arrive before any page has
     * been set.
     */
    public PagesPagerAdapter(Activity activity,
                             FragmentManager fm,
                             RuleEngine ruleEngine,
                             String identifier,
                             IssueViewModel issue,
                             SpreadPager spreadPager,
                             PageChangeListener listener,
                             Boolean enableCrosswords) {
        super(fm);
        mActivity = new WeakReference<Activity>(activity);
        mRuleEngine = ruleEngine;
        mIssue = issue;
        mSpreadPager = spreadPager;
        // The presentation info supplies the analytics listener and the identifier that is passed
        // to every spread fragment.
        mIssuePresentationInfo = Maggio.getInstance().getPresentationInfo(identifier);
        mPageChangeListener = listener;
        // The Boolean is unboxed here, so a null argument throws a NullPointerException.
        mEnableCrosswords = enableCrosswords;

        mFirstLayout = true;

        mSpreadPager.setAdapter(this);
        mSpreadPager.setOnPageChangeListener(this);
        // The listener stays registered and runs on every layout, but it acts only on the first
        // layout after creation or after viewRemovedFromWindow.
        mSpreadPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mFirstLayout && 
                    mSpreadPager.getWindowToken() != null) {
                    mFirstLayout = false; // mFirstLayout is reset to true when view is removed from the window (viewRemovedFromWindow())
                    if (mPendingCurrentPage != null) {
                        boolean prevInOnSizeChanged = mInOnSizeChanged;
                        mInOnSizeChanged = true; // suppresses onMoveToPageStop while the pending page is applied
                        setPagerPage(mPendingCurrentPage);
                        mInOnSizeChanged = prevInOnSizeChanged;
                        mPendingCurrentPage = null;
                    }
                    // Runs even without a pending page, so the stop shown after the first layout
                    // is always reported.
                    onMoveToPageStop(mSpreadPager.getCurrentStopPoint(), mPendingCurrentPageGesture);
                    mPendingCurrentPageGesture = null;
                }
            }
        });
    }

    /**
     * Maps a point from ancestorView coordinates into childView coordinates. It first collects the
     * chain from childView up to the ancestor, then walks it back down, subtracting each view's
     * position and scroll and dividing by its scale. For example, with no scrolling, a point at
     * x=300 over a child at x=100 with scale 2 gives (300-100)/2 = 100. Returns false and leaves
     * pointOut unchanged when ancestorView is not an ancestor.
     */
    private static boolean convertPointFromAncestorViewToChildView(PointF pointIn,
                                                                   View childView,
                                   View ancestorView,
                                   PointF pointOut) {
        ArrayList<View> views = new ArrayList<View>();

        View viewIt = (View)childView.getParent();
        views.add(childView);

        while (viewIt != null) {
            if (viewIt == ancestorView) {
                pointOut.x = pointIn.x + ancestorView.getScrollX();
                pointOut.y = pointIn.y + ancestorView.getScrollY();

                for (int i = views.size() - 1; i >= 0; i--) {
                    View view = views.get(i);

                    pointOut.x -= view.getX() + view.getScrollX();
                    pointOut.x /= view.getScaleX();
                    pointOut.y -= view.getY() + view.getScrollY();
                    pointOut.y /= view.getScaleY();
                }
                return true;
            } else {
                views.add(viewIt);
            }
            viewIt = (View)viewIt.getParent();
        }

        return false;
    }

    /**
     * Central handler for a new stop, whether from a finished scroll, a jump or the first layout.
     * It is ignored while zoom state or sizes are being changed in code.
     */
    private void onMoveToPageStop(int stopPoint, String gesture) {
        if (mManagingZoom || mInOnSizeChanged) {
            return;
        }

        Log.info("onMoveToPageStop " + stopPoint);

        if ((mCurrentZoomedSpreadView == null) &&
                (mBeforeZoomStopIndex != -1 || mCurrentZoomedPortraitSpread != null)) {
            Log.error("Illegal state \"mCurrentZoomedSpreadView == null && (mBeforeZoomStopIndex != -1 || mCurrentZoomedPortraitSpread != null)\", " +
                    "mBeforeZoomStopIndex " + mBeforeZoomStopIndex + ", " +
                    "mCurrentZoomedPortraitSpread '" + mCurrentZoomedPortraitSpread + "'.");
            throw new IllegalStateException("mCurrentZoomedSpreadView == null && (mBeforeZoomStopIndex != -1 || mCurrentZoomedPortraitSpread != null)");
        }
        if ((mCurrentZoomedPortraitSpread != null) &&
                (mBeforeZoomStopIndex == -1)) {
            Log.error("Illegal state \"mCurrentZoomedPortraitSpread != null && mBeforeZoomStopIndex == -1\", " +
                    "mBeforeZoomStopIndex " + mBeforeZoomStopIndex + ", " +
                    "mCurrentZoomedPortraitSpread '" + mCurrentZoomedPortraitSpread + "'.");
            throw new IllegalStateException("mCurrentZoomedPortraitSpread != null && mBeforeZoomStopIndex == -1");
        }

        // Maps a stop back to a page while a spread is collapsed. For example, with the collapse
        // at stop 4 for a spread of pages 4 and 5, stop 4 gives page 5 and stop 6 gives page 7,
        // while stop 3 stays page 3.
        int index = stopPoint;
        if ((mBeforeZoomStopIndex != -1) &&
            (stopPoint >= mBeforeZoomStopIndex)) {
            index++;
        }

        // In spread mode this is the spread's first page, so page identity changes only when the
        // spread changes.
        PageViewModel pageViewModel = getPageAtStopIndex(index);

        // Moves that stay within the collapsed zoomed spread change nothing, so the zoom is kept
        // and no analytics are sent.
        if ((pageViewModel.getSpread() == mCurrentZoomedPortraitSpread) &&
                (mCurrentPage.getSpread() == mCurrentZoomedPortraitSpread)) {
            // Still inside the zoomed portrait spread, nothing to update
        } else {

            boolean needsEndZooming = false;

            // The same page reported again still refreshes the views and the rule engine, but it
            // neither ends zooming nor sends analytics.
            if (mCurrentPage != pageViewModel) {
                needsEndZooming = true;
            }

            mCurrentPage = pageViewModel;

            Log.info(".     onMoveToPageStop new currentPage " + mCurrentPage + ", spreadIndex=" + mCurrentPage.getSpread().getIndexInIssue());

            if (needsEndZooming) {
                endZooming();
            }

            // Only views the pager currently holds are notified; views created later are reached
            // through onAppear.
            for (View view : mSpreadPager.getExistingViews()) {
                if (view instanceof SpreadView) {
                    SpreadView spreadView = (SpreadView)view;
                    if (spreadView.getSpread() == mCurrentPage.getSpread()) {
                        // current
                        spreadView.didAppearAt(mCurrentPage.getPage());
                    } else {
                        spreadView.didDisappear();
                    }
                }
            }

            SpreadViewModel spreadViewModel = pageViewModel.getSpread();

            // Two-page layouts report the spread's first and last page indices, for example {4,
            // 5}; one-page mode and single-page spreads report just the current page.
            int visiblePages[];
            if (!useOnePagePortraitMode() &&
                    (spreadViewModel.getPageCount() != 1)) {
                PageViewModel firstVisiblePage = spreadViewModel.getFirstPage();
                PageViewModel lastVisiblePage = spreadViewModel.getLastPage();
                visiblePages = new int[]{firstVisiblePage.getIndexInIssue(), lastVisiblePage.getIndexInIssue()};
            } else {
                visiblePages = new int[]{pageViewModel.getIndexInIssue()};
            }

            mRuleEngine.setVisiblePages(visiblePages);
    
            if (needsEndZooming) {
                for (int i : visiblePages) {
                    PageViewModel page = mIssue.getPage(i);

                    // Ad pages are left out of navigation analytics, so a spread with one ad page
                    // reports only its other page.
                    if (!page.isAdPage()) {
                        mIssuePresentationInfo.getAnalyticsListener().onNavigatedToPage(mActivity.get(),
                                ((IssueReadingActivity) mActivity.get()).getAnalyticsInfo(),
                                i,
                                page.getContentIndexInIssue(),
                                page.getIssue().pageCount(),
                                page.getGuid(),
                                page.getTitle(),
                                page.getKicker(),
                                page.getAnalyticsID(),
                                gesture,
                                AnalyticsUtils.getAnalyticsOrientation(mOrientation));
                    }
                }
            }
        }
    }

    /**
     * Tells every existing spread view it disappeared; the true argument is passed to SpreadView,
     * whose handling of it is not defined here.
     */
    public void onStop() {
        for (View view : mSpreadPager.getExistingViews()) {
            if (view instanceof SpreadView) {
                SpreadView spreadView = (SpreadView)view;
                spreadView.didDisappear(true);
            }
        }
    }

    /**
     * Disposes only the views still held by the pager.
     */
    public void onDestroy() {
        for (View view : mSpreadPager.getExistingViews()) {
            if (view instanceof SpreadView) {
                SpreadView spreadView = (SpreadView)view;
                spreadView.dispose();
            }
        }
    }

    @Override
    public void onPageScrolled(ViewPager pager, int position, int positionOffsetPixels) {}

    /**
     * Only forwards the event; the current page is tracked through onScrollingFinished instead.
     */
    @Override
    public void onPageSelected(ViewPager pager, int position) {
        mPageChangeListener.onPageChanged();
    }

    @Override
    public void onPageScrollStateChanged(ViewPager pager, int state) {}

    /**
     * Falls back to the display size when the configuration reports ORIENTATION_UNDEFINED.
     */
    private static int getDeviceOrientation(Display display, android.content.res.Configuration configuration) {
        int reportedOrientation = configuration.orientation;

        if (reportedOrientation == Configuration.ORIENTATION_UNDEFINED) {
            return getDeviceOrientationFromDisplay(display);
        } else {
            return reportedOrientation;
        }
    }

    private static int getDeviceOrientationFromDisplay(Display display) {
        Point size = new Point();
        display.getSize(size);

        // A square display counts as portrait.
        if (size.x <= size.y) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
    }

    private static Orientation getAnyOrientation(IssueViewModel issue) {
        Orientation result;

        if (issue.supportsPortrait()) {
            result = Orientation.PORTRAIT;
        } else {
            result = Orientation.LANDSCAPE;
        }

        return result;
    }

    /**
     * Returns PORTRAIT only for a portrait device and a portrait-capable issue. It returns
     * LANDSCAPE for a landscape device when the issue supports landscape, and also whenever the
     * issue supports portrait and uses spread layout, for example a portrait-only spread issue on
     * a landscape device. Otherwise it returns INVALID.
     */
    private static Orientation getIssueOrientation(IssueViewModel issue, int deviceOrientation) {
        Orientation result = Orientation.INVALID;

        if ((deviceOrientation == Configuration.ORIENTATION_PORTRAIT) &&
                issue.supportsPortrait()) {
            result = Orientation.PORTRAIT;
        } else if (((deviceOrientation == Configuration.ORIENTATION_LANDSCAPE) && issue.supportsLandscape()) ||
                   (issue.supportsPortrait() && issue.usesSpreadLayout())) {
            result = Orientation.LANDSCAPE;
        }

        return result;
    }

    /**
     * Used to choose the orientation to pass to onOrientationChange; if the device orientation
     * gives no match, portrait is preferred when the issue supports it.
     */
    public static Orientation orientationForIssue(Display display, android.content.res.Configuration configuration, IssueViewModel issue) {
        int deviceOrientation = getDeviceOrientation(display, configuration);
        Orientation issueOrientation = getIssueOrientation(issue, deviceOrientation);

        if (issueOrientation == Orientation.INVALID) {
            issueOrientation = getAnyOrientation(issue);
        }

        return issueOrientation;
    }

    /**
     * Throws until the pager has been measured, so stop offsets and page widths can only be
     * computed after layout.
     */
    private int getSpreadPagerWidth() {
        int w = mSpreadPager.getClientWidth();
        if (w > 0) {
            return w;
        } else {
            throw new IllegalStateException("Invalid mSpreadPager width");
        }
    }

    /**
     * In one-page portrait mode a single-page spread fills one pager width on its own, so its
     * fragment is told to lay out one page.
     */
    private boolean shouldForceOnePageLayout(SpreadViewModel spreadViewModel) {
        return useOnePagePortraitMode() &&
                (spreadViewModel.getPageCount() == 1);
    }

    /**
     * In one-page mode each stop is one pager width apart, with the page margin added after the
     * last page of each spread. For example, with width 1000, margin 20 and spreads {0}, {1,2},
     * {3,4}, the offsets are 0, 1020, 2020, 3040 and 4040. In spread mode, stop i sits at i ×
     * (pager width + margin).
     */
    private void precalcPageStopOffsets() {
        int count = getPageStopCount();
        mStopOffsets = new int[count];

        if (useOnePagePortraitMode()) {
            int spreadPagerWidth = getSpreadPagerWidth();
            int offset = 0;

            for (int i = 0; i < count; i++) {
                boolean after = false;
                int index = i;
                if ((mBeforeZoomStopIndex != -1) &&
                    (i >= mBeforeZoomStopIndex)) {
                    index++;
                    after = true;
                }

                PageViewModel pageViewModel = mIssue.getPage(index);
                SpreadViewModel spreadViewModel = pageViewModel.getSpread();

                mStopOffsets[i] = offset;

                offset += spreadPagerWidth;

                boolean lastInSpread = (pageViewModel == spreadViewModel.getLastPage());
                if (lastInSpread ||
                        after) {
                    // add margin after spread
                    offset += mSpreadPager.getPageMargin();
                }
            }
        } else {
            for (int i = 0; i < count; i++) {
                int offset = (mSpreadPager.getWidth() + mSpreadPager.getPageMargin()) * i;
                mStopOffsets[i] = offset;
            }
        }
    }

    /**
     * The rule engine always receives the orientation that is actually applied, never a pending
     * one.
     */
    private void updateOrientation() {
        mOrientation = mPendingOrientation;
        mRuleEngine.setCurrentOrientation(mOrientation);
    }

    /**
     * The first valid orientation is applied immediately so layout queries stop throwing; later
     * ones wait for onSizeChanged. Repeating the pending orientation returns before zooming is
     * ended.
     */
    public void onOrientationChange(Orientation orientation) {
        if (mIssue == null) {
            throw new IllegalStateException("Must have issue");
        }

        if (!orientation.isValid()) {
            throw new IllegalArgumentException("Invalid orientation");
        }

        if (mPendingOrientation == orientation) {
            // Orientation is same as pending orientation
            return;
        }

        mPendingOrientation = orientation;

        if (mOrientation == Orientation.INVALID) {
            updateOrientation();
        }

        endZooming();
    }

    /**
     * Throws while no orientation has been applied yet.
     */
    private boolean useOnePagePortraitMode() {
        if (!mOrientation.isValid()) {
            throw new IllegalStateException("Invalid orientation");
        }

        return mIssue.usesSpreadLayout() && (mOrientation == Orientation.PORTRAIT);
    }

    /**
     * Zooming is ended first, so a jump never starts from a collapsed stop.
     */
    public void setCurrentPage(PageViewModel currentPage, String gesture) {
        endZooming();

        if (mFirstLayout) {
            // onGlobalLayout applies the pending page and calls onMoveToPageStop
            mPendingCurrentPage = currentPage;
            mPendingCurrentPageGesture = gesture;
            return;
        }
        
        // Returning early skips the pager move and the analytics event.
        if (mCurrentPage == currentPage) {
            return;
        }
        
        setPagerPage(currentPage);
        
        int pageStop = mSpreadPager.getCurrentStopPoint();
        
        onMoveToPageStop(pageStop, gesture);
    }

    /**
     * Moves the pager without animation. While an orientation change is pending, the page is only
     * recorded and the pager is not moved.
     */
    private void setPagerPage(PageViewModel pageViewModel) {
        if (mPendingOrientation != mOrientation) {
            mPendingCurrentPage = pageViewModel;
            return;
        }

        int stopIndex;
        // The stop is the page index in one-page mode and the spread index otherwise; no zoom
        // collapse is taken into account here.
        if (useOnePagePortraitMode()) {
            stopIndex = pageViewModel.getIndexInIssue();
        } else {
            SpreadViewModel spread = pageViewModel.getSpread();
            stopIndex = spread.getIndexInIssue();
        }
        mSpreadPager.setCurrentStopPoint(stopIndex);
        // A jump is not a finished scroll: the next one is compared with the stop shown now.
        mLastStopIndex = stopIndex;
    }
    
    /**
     * Must be called when the pager leaves the window, so the next attach defers page setting
     * until layout again.
     */
    public void viewRemovedFromWindow() {
        mFirstLayout = true; // the next layout after re-attaching is treated as the first one
    }

    // ViewPager.OnPageChangeListener

    @Override
    public void onSizeChanged(ViewPager pager, int width, int height) {
        // Wait for correct orientation before doing anything orientation related.
        boolean correctOrientationWillChange =
                (((mPendingOrientation != Orientation.PORTRAIT) ||
                        mSpreadPager.getWidth() <= mSpreadPager.getHeight()) &&
                        ((mPendingOrientation != Orientation.LANDSCAPE) ||
                                mSpreadPager.getWidth() >= mSpreadPager.getHeight()));
        // A size that does not match the pending orientation is ignored, so the old layout stays
        // until the matching size arrives.
        if (!correctOrientationWillChange) {
            return;
        }

        // Captured before updateOrientation overwrites mOrientation.
        boolean orientationChanged = (mOrientation != mPendingOrientation);
        updateOrientation();

        Log.debug("SectionsPagerAdapter onSizeChanged (" + width + ", " + height + "), orientation " + mOrientation);
        Log.debug("......getSpreadPagerWidth = " + getSpreadPagerWidth());
        Log.debug("......mSpreadPager.layoutParams " + mSpreadPager.getLayoutParams());

        // Throws if the pager's aspect ratio contradicts the applied orientation.
        if (mOrientation == Orientation.PORTRAIT) {
            if (mSpreadPager.getWidth() > mSpreadPager.getHeight()) {
                throw new IllegalStateException("SpreadPager has invalid aspect ratio " + mSpreadPager);
            }
        } else {
            if (mSpreadPager.getWidth() < mSpreadPager.getHeight()) {
                throw new IllegalStateException("SpreadPager has invalid aspect ratio " + mSpreadPager);
            }
        }

        // Stop count and offsets depend on the orientation and width just applied, so the pager
        // must be told before it is repositioned.
        precalcPageStopOffsets();
        notifyScrollStopsChanged();

        // After an orientation change a stop index means something else (page versus spread), so
        // the current page is moved to its new stop.
        if (orientationChanged) {
            if (mCurrentPage != null) {
                setPagerPage(mCurrentPage);
            }
        }

        // In one-page mode fragment widths depend on the pager width, for example two pager widths
        // for a two-page spread.
        notifyPageWidthsChanged();

        updateSpreadFragments();

        // Pixel offsets change with every width, so the current page is placed again with
        // onMoveToPageStop suppressed; it is not a user navigation.
        if (mCurrentPage != null) {
            if (mInOnSizeChanged) {
                throw new IllegalStateException("Is already in onSizeChanged.");
            }
            mInOnSizeChanged = true;
            setPagerPage(mCurrentPage);
            mInOnSizeChanged = false;
        }
    }

    /**
     * Only fragments the base adapter currently holds are updated; new fragments get the same
     * settings in getItem.
     */
    private void updateSpreadFragments() {
        for (int i = 0; i < getFragmentCount(); i++) {
            SpreadFragment spreadFragment = (SpreadFragment)super.getFragment(i);
            if (spreadFragment != null) {
                updateSpreadFragment(spreadFragment.getSpread(), spreadFragment);
            }
        }
    }

    private void updateSpreadFragment(SpreadViewModel spread, SpreadFragment spreadFragment) {
        spreadFragment.setForceOnePageLayout(shouldForceOnePageLayout(spread));
        spreadFragment.setOrientation(mOrientation);
    }

    // Zooming

    @Override
    public void onPan(ZoomView view) {
        SpreadView spreadView = (SpreadView)view;

        PageViewModel pageViewModel = spreadView.getCentermostPageView().getPage();

        if ((pageViewModel != null) && (mCurrentPage != pageViewModel)) {
            mIssuePresentationInfo.getAnalyticsListener().onNavigatedToPage(mActivity.get(),
                    ((IssueReadingActivity) mActivity.get()).getAnalyticsInfo(),
                    pageViewModel.getIndexInIssue(),
                    pageViewModel.getContentIndexInIssue(),
                    pageViewModel.getIssue().pageCount(),
                    pageViewModel.getGuid(),
                    pageViewModel.getTitle(),
                    pageViewModel.getKicker(),
                    pageViewModel.getAnalyticsID(),
                    "pan",
                    AnalyticsUtils.getAnalyticsOrientation(mOrientation));

        } else if (pageViewModel == null) {
            Log.warn("Page is null.");
        }

        mCurrentPage = pageViewModel;
    }

    /**
     * Zooming may not begin while the pager is being dragged or is still scrolling.
     */
    @Override
    public boolean canBeginZooming(ZoomView view) {
        return !mSpreadPager.isDraggingOrScrolling();
    }

    /**
     * Any leftover zoom state is ended and this start is refused instead of nesting two zooms.
     */
    @Override
    public void onZoomingBegan(ZoomView view) {
        if (mCurrentZoomedSpreadView != null) {
            endZooming();
            Log.error("Can't start zooming while has currently zoomed spreadView.");
            return;
        }

        if (mCurrentZoomedPortraitSpread != null) {
            endZooming();
            Log.error("Can't start zooming while has currently zoomed spread.");
            return;
        }

        if (mStartingZoomingSpreadView != null) {
            endZooming();
            Log.error("Can't be start zooming while is waiting for zooming start for previous spread view.");
            return;
        }

        SpreadView spreadView = (SpreadView)view;

        Log.debug("onZoomingBegan for spread " + spreadView.getSpread());
        Log.debug("-     mCurrentPage " + mCurrentPage);
        Log.debug("-     currentScrollStop " + mSpreadPager.getCurrentStopPoint());

        if (useOnePagePortraitMode()) {
            if (mCurrentPage.getIndexInIssue() != mSpreadPager.getCurrentStopPoint()) {
                Log.warn("StopPoint vs currentPage mismatch");
            }
        }

        // Zooming is only allowed on the spread holding the current page; anything else is treated
        // as a broken state.
        if (mCurrentPage.getSpread() != spreadView.getSpread()) {
            throw new IllegalStateException("Current page's spread doesn't match zooming spreadView.");
        }

        startZooming(spreadView);
    }

    /**
     * Restores the separate page stops as soon as the zoom starts to end, in one-page portrait
     * mode only.
     */
    @Override
    public void onZoomingWillEnd(ZoomView view) {
        SpreadView spreadView = (SpreadView)view;
        Log.debug("onZoomingWillEnd for spread " + spreadView.getSpread());
        if (mCurrentZoomedPortraitSpread != null) {
            endZoomingOnePagePortraitMode(spreadView);
        }
    }

    /**
     * Ignores the end event that endZooming itself causes via resetZoom on the zoomed view; any
     * other end event is handled here.
     */
    @Override
    public void onZoomingEnded(ZoomView view) {
        SpreadView spreadView = (SpreadView)view;
        Log.debug("onZoomingEnded for spread " + spreadView.getSpread());

        if (!(mManagingZoom &&
                (mCurrentZoomedSpreadView == view))) {
            endZooming(spreadView);
        }
    }

    /**
     * Only acts on the view recorded as waiting to start zooming; any other view zoomed at that
     * point ends zooming and throws.
     */
    @Override
    public void onZoomed(ZoomView view, double zoom) {
        SpreadView spreadView = (SpreadView)view;

        Log.debug("onZoomed " + view + " to " + zoom + ", mManagingZoom " + mManagingZoom);

        if (!mManagingZoom) {
            if (mStartingZoomingSpreadView != null) {
                if (mStartingZoomingSpreadView == spreadView) {
                    mStartingZoomingSpreadView = null;
                    startZooming(spreadView);
                } else {
                    endZooming();
                    throw new IllegalStateException("Can't be zooming other spreadViews than the one that just began zooming.");
                }
            }
        }
    }

    /**
     * mManagingZoom stays true throughout, so the pager callbacks caused by moving the stop do not
     * reach onMoveToPageStop. In one-page portrait mode with a multi-page spread, the content
     * point at the pager centre is recorded, the spread collapses into one stop, and that point is
     * panned back to the centre so the visible content does not jump.
     */
    private void startZooming(SpreadView spreadView) {
        if (mCurrentZoomedSpreadView != null) {
            Log.error("mCurrentZoomedSpreadView is not null '" + mCurrentZoomedSpreadView + "'.");
        }
        mManagingZoom = true;
        mCurrentZoomedSpreadView = spreadView;
        Log.debug("Start zooming SpreadView: " + mCurrentZoomedSpreadView);

        if (useOnePagePortraitMode() &&
            (spreadView.getSpread().getPageCount() > 1)) {

            // Collapsing relies on the stop being exactly the current page's index; otherwise it
            // throws.
            if (mCurrentPage.getIndexInIssue() != mSpreadPager.getCurrentStopPoint()) {
                Log.error("Current stopPoint " + mSpreadPager.getCurrentStopPoint() + " doesn't match current page " + mCurrentPage + ".");
                throw new IllegalStateException("Current stopPoint doesn't match current page.");
            }

            mCurrentZoomedPortraitSpread = spreadView.getSpread();

            PointF targetPoint = new PointF();
            // The pager centre is taken with integer division and then converted into the spread
            // view's own coordinates.
            PointF targetCenter = new PointF(mSpreadPager.getWidth() / 2, mSpreadPager.getHeight() / 2);
            if (!convertPointFromAncestorViewToChildView(targetCenter, spreadView, mSpreadPager, targetPoint)) {
                Log.warn("Couldn't get targetCenter in spreadView '" + spreadView + "' from viewCenter " + targetCenter + " in mSpreadPager '" + mSpreadPager + "'.");
            }

            spreadView.debugPrintStuff();

            PointF currentContentCenter = spreadView.getContentPoint(targetPoint.x, targetPoint.y);
            
            // collapse the zoomed spread's pages into a single stop
            int currentStopPoint = mSpreadPager.getCurrentStopPoint();

            // the collapsed spread's stop is at its left page
            int m = currentStopPoint;
            // For example, a spread of pages 4 and 5 viewed at its right page (stop 5) collapses
            // to stop 4.
            if ((mCurrentPage.getSpread().getPageCount() > 1) &&
                    (mCurrentPage.getSpread().getRightPage() == mCurrentPage)) {
                m--;
            }
            mBeforeZoomStopIndex = m;
            // Dropping the cache makes the next offset query recompute with the collapse in place.
            mStopOffsets = null;
            // While collapsed, getPageWidth gives this spread one pager width instead of one per
            // page.
            notifyPageWidthChanged(spreadView.getSpread().getIndexInIssue());
            notifyScrollStopsChanged();

            mSpreadPager.setCurrentStopPoint(m);
            mLastStopIndex = m;

            spreadView.panContentPointToCenter(currentContentCenter.x, currentContentCenter.y);
        }

        mManagingZoom = false;
    }

    /**
     * Does nothing when no spread view is zoomed.
     */
    private void endZooming() {
        if (mCurrentZoomedSpreadView != null) {
            endZooming(mCurrentZoomedSpreadView);
        }
    }

    /**
     * Throws if reached while zoom state is already being changed, and ignores views other than
     * the zoomed one. resetZoom's own end events are ignored through mManagingZoom.
     */
    private void endZooming(SpreadView spreadView) {
        if (mManagingZoom) {
            Log.error("Invalid internal state: mManagingZoom == true in endZooming.");
            throw new IllegalStateException("Invalid internal state");
        }
        if (spreadView != mCurrentZoomedSpreadView) {
            Log.error("Ending zooming SpreadView doesn't match: spreadView '" + spreadView + "' spread '" + spreadView.getSpread() + "', mCurrentZoomedPortraitSpread '" + mCurrentZoomedSpreadView + "'.");
            return;
        }

        mManagingZoom = true;

        Log.debug("Ending zooming for spreadView " + spreadView);
        Log.debug(".    currentStopPoint " + mSpreadPager.getCurrentStopPoint());
        Log.debug(".    mCurrentPage " + mCurrentPage);
        Log.debug(".    mBeforeZoomStopIndex " + mBeforeZoomStopIndex);

        spreadView.resetZoom();

        // If the page stops were already restored, for example by onZoomingWillEnd, this field is
        // null and the step is skipped.
        if (mCurrentZoomedPortraitSpread != null) {
            endZoomingOnePagePortraitMode(spreadView);
        }

        mCurrentZoomedSpreadView = null;
        mManagingZoom = false;
    }

    /**
     * Undoes the collapse made by startZooming: the stops become separate pages again and the
     * pager returns to the current page's own index. It only handles two-page spreads and throws
     * for any other count.
     */
    private void endZoomingOnePagePortraitMode(SpreadView spreadView) {
        Log.debug("endZoomingOnePagePortraitMode " + spreadView);

        if (spreadView.getSpread() != mCurrentZoomedPortraitSpread) {
            Log.error("Ending zooming SpreadView doesn't match: spreadView '" + spreadView + "' spread '" + spreadView.getSpread() + "', mCurrentZoomedPortraitSpread '" + mCurrentZoomedPortraitSpread + "'.");
            return;
        }

        if (mCurrentZoomedPortraitSpread.getPageCount() != 2) {
            Log.error("Ending portrait spread mode zooming for spread that doesn't have two pages " + mCurrentZoomedPortraitSpread);
            throw new IllegalStateException("Ending portrait spread mode zooming for spread that doesn't have two pages.");
        }

        // Read before the collapse is cleared; with separate page stops, the stop index equals the
        // page index.
        int currentStopPoint = mCurrentPage.getIndexInIssue();

        mCurrentZoomedPortraitSpread = null;
        mBeforeZoomStopIndex = -1;
        mStopOffsets = null;

        PointF targetPoint = new PointF();
        PointF targetCenter = new PointF(mSpreadPager.getWidth() / 2, mSpreadPager.getHeight() / 2);
        if (!convertPointFromAncestorViewToChildView(targetCenter, spreadView, mSpreadPager, targetPoint)) {
            Log.warn("Couldn't get targetCenter in spreadView '" + spreadView + "' from viewCenter " + targetCenter + " in mSpreadPager '" + mSpreadPager + "'.");
        }
        PointF currentContentCenter = spreadView.getContentPoint(targetPoint.x, targetPoint.y);
        // Shifts the centre left by half the pager width in content units; for example, with width
        // 1000 and zoom 2 it moves 250.
        currentContentCenter.x -= targetCenter.x / spreadView.getCurrentZoom();

        // The spread goes back to one pager width per page, so its width and the stop offsets must
        // be recomputed before the pager moves.
        notifyPageWidthChanged(spreadView.getSpread().getIndexInIssue());
        notifyScrollStopsChanged();

        mSpreadPager.setCurrentStopPoint(currentStopPoint);
        mLastStopIndex = currentStopPoint;

        spreadView.requestLayout();
        if (mCurrentPage.getSpread().getRightPage() == mCurrentPage) { // only re-center when the right page is current
            spreadView.panContentPointToCenter(currentContentCenter.x, currentContentCenter.y);
        }
    }

    /**
     * For example, an issue of 20 pages in one-page mode has 20 stops, and 19 while a spread is
     * collapsed.
     */
    @Override
    public int getPageStopCount() {
        int count;
        if (useOnePagePortraitMode()) {
            count = mIssue.pageCount();
        } else {
            count = mIssue.spreadCount();
        }
        if (mCurrentZoomedPortraitSpread != null) {
            count--;
        }
        return count;
    }

    /**
     * Takes an already adjusted index; callers apply the mBeforeZoomStopIndex shift.
     */
    private PageViewModel getPageAtStopIndex(int stopIndex) {
        if (useOnePagePortraitMode()) {
            return mIssue.getPage(stopIndex);
        } else {
            SpreadViewModel spreadViewModel = mIssue.getSpread(stopIndex);
            return spreadViewModel.getFirstPage();
        }
    }

    /**
     * Offsets are computed at most once per change, since notifyScrollStopsChanged clears the
     * cache.
     */
    @Override
    public int getPageStopPointOffset(int pageStopPoint) {
        if (mStopOffsets == null) {
            precalcPageStopOffsets();
        }
        return mStopOffsets[pageStopPoint];
    }

    /**
     * The index is a spread index, because fragments are per spread. In one-page mode a two-page
     * spread on a 1000-pixel pager is 2000 wide, or 1000 while it is collapsed for zooming.
     */
    @Override
    public int getPageWidth(int index) {
        if (useOnePagePortraitMode()) {
            SpreadViewModel spreadViewModel = mIssue.getSpread(index);
            if (spreadViewModel == mCurrentZoomedPortraitSpread) {
                return getSpreadPagerWidth();
            } else {
                return getSpreadPagerWidth() * spreadViewModel.getPageCount();
            }
        } else {
            return getSpreadPagerWidth();
        }
    }

    /**
     * New fragments get the zoom listener and the current layout settings here, since
     * updateSpreadFragments only reaches fragments that already exist.
     */
    @Override
    public Fragment getItem(int position) {
        SpreadViewModel spreadViewModel = mIssue.getSpread(position);
        SpreadFragment spreadFragment = SpreadFragment.newInstance(position, mIssuePresentationInfo.getIdentifier(), mEnableCrosswords);
        spreadFragment.setZoomViewListener(this);
        updateSpreadFragment(spreadViewModel, spreadFragment);

        return spreadFragment;
    }

    /**
     * Fragments are always one per spread, while the number of stops depends on the mode.
     */
    @Override
    public int getPageCount() {
        return mIssue.spreadCount();
    }

    /**
     * The fragment is recycled before the base adapter removes it; a mismatch with the stored
     * fragment is only logged.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        SpreadFragment spreadFragment = (SpreadFragment)object;
        spreadFragment.recycle();

        SpreadFragment got = (SpreadFragment)super.getFragment(position);
        if (got != object) {
            Log.warn("Internal state mismatch for index " + position + ", stored " + got + ", but got back " + object);
        }

        super.destroyItem(container, position, object);
    }

    /**
     * Before the first layout, the pending page is returned, or the issue's first page when none
     * is pending.
     */
    public PageViewModel getCurrentPage() {
        if (mFirstLayout && (mPendingCurrentPage != null)) {
            return mPendingCurrentPage;
        } else if (mFirstLayout) {
            return mIssue.getPage(0);
        }
        return mCurrentPage;
    }

    /**
     * Skipped while a page is still pending, since the first layout will report the page through
     * onMoveToPageStop.
     */
    public void onAppear() {
        if (mPendingCurrentPage == null) {
            for (View view : mSpreadPager.getExistingViews()) {
                if (view instanceof SpreadView) {
                    SpreadView spreadView = (SpreadView)view;
                    if (spreadView.getSpread() == mCurrentPage.getSpread()) {
                        // current
                        spreadView.didAppearAt(mCurrentPage.getPage());
                    }
                }
            }
        }
    }

    /**
     * Clears the cached offsets whenever the pager is told its stops changed.
     */
    @Override
    public void notifyScrollStopsChanged() {
        mStopOffsets = null;
        super.notifyScrollStopsChanged();
    }

    /**
     * Derives the gesture from the direction of travel; for example, moving from stop 3 to 4 is
     * "leftswipe" and from 4 to 3 is "rightswipe". A scroll that ends on the same stop is ignored.
     */
    @Override
    public void onScrollingFinished(ViewPager pager, int stopPoint) {
        if (mLastStopIndex == stopPoint) {
            return;
        }

        String gesture;

        if (mLastStopIndex < stopPoint) {
            gesture = "leftswipe";
        } else {
            gesture = "rightswipe";
        }

        mLastStopIndex = stopPoint;

        onMoveToPageStop(stopPoint, gesture);
    }

    /**
     * Receives onPageSelected events from the pager.
     */
    public interface PageChangeListener {
        void onPageChanged();
    }

}
