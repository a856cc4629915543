/*
 * Lays out the adapter's items side by side at their own widths, each followed by the page margin.
 * Only the items within the offscreen limit of the item under the view's centre exist as children.
 * mCurrentStop is the resting stop, and onLayout snaps the scroll to its offset whenever the pager
 * is idle, so jumps, adapter notifications and restored state take effect through requestLayout. A
 * touch drag scrolls between the first and last stop offsets. On release, determineTargetStop
 * picks a stop at most one away from the drag's start, and settleToStop animates to it through a
 * runnable reposted every frame until finishSettling commits it. The listener hears of selections,
 * scroll-state changes, scrolling and size changes, and finished scrolls.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A horizontal pager whose items may have different widths and which comes to rest at the
 * {@link PagerAdapter}'s scroll stops instead of at item edges. Items are laid out side by side,
 * each followed by the page margin. Only the items around the visible one (see
 * {@link #setOffscreenPageLimit(int)}) exist as child views.
 * <p>
 * A horizontal drag is taken over only when the touched child cannot scroll in that direction
 * itself ({@link View#canScrollHorizontally(int)}), so a zoomed child pans first. Multi-touch
 * gestures are always left to the children.
 */
public class ViewPager extends ViewGroup {

    /**
     * In onPageScrolled, position is the item under the centre and positionOffsetPixels is the
     * scroll position minus that item's left edge.
     */
    public interface OnPageChangeListener {
        void onPageScrolled(ViewPager pager, int position, int positionOffsetPixels);

        void onPageSelected(ViewPager pager, int position);

        void onPageScrollStateChanged(ViewPager pager, int state);

        void onSizeChanged(ViewPager pager, int width, int height);

        void onScrollingFinished(ViewPager pager, int stopPoint);
    }

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /**
     * Upper bound for the settle animation; settleToStop derives shorter durations from the
     * distance.
     */
    private static final int MAX_SETTLE_DURATION = 600; // ms

    /**
     * Pairs an adapter position with the object instantiateItem returned; child views are matched
     * back to it through isViewFromObject.
     */
    private static class ItemInfo {
        final int position;
        final Object object;

        ItemInfo(int position, Object object) {
            this.position = position;
            this.object = object;
        }
    }

    /**
     * Not sorted by position, since populate appends new items at the end; lookups scan the whole
     * list.
     */
    private final ArrayList<ItemInfo> mItems = new ArrayList<>();
    private PagerAdapter mAdapter;
    private OnPageChangeListener mOnPageChangeListener;
    private int mPageMargin;
    /**
     * With the default of 1, at most three items exist: the centre item and one on each side.
     */
    private int mOffscreenPageLimit = 1;
    private int mCurrentStop;
    private int mScrollState = SCROLL_STATE_IDLE;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    private VelocityTracker mVelocityTracker;
    private boolean mIsBeingDragged;
    private boolean mIsUnableToDrag;
    private float mInitialMotionX;
    private float mInitialMotionY;
    private float mLastMotionX;
    /**
     * The stop current when the drag began; it limits the settle target to one stop either way.
     */
    private int mDragStartStop;
    /**
     * -1 while no settle is in progress.
     */
    private int mSettleTargetStop = -1;

    /**
     * A single instance, so that abortSettling can remove it with removeCallbacks.
     */
    private final Runnable mSettleRunnable = new Runnable() {
        @Override
        public void run() {
            continueSettling();
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(true);
        setFocusable(true);
        mScroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // The paging slop is used to decide whether a move counts as a drag.
        mTouchSlop = configuration.getScaledPagingTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setAdapter(PagerAdapter adapter) {
        // The old adapter's items are destroyed inside a start/finishUpdate pair before it is
        // detached.
        if (mAdapter != null) {
            mAdapter.startUpdate(this);
            for (ItemInfo ii : mItems) {
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
            mAdapter.setViewPager(null);
        }
        mAdapter = adapter;
        // A new adapter always starts at the first stop.
        mCurrentStop = 0;
        if (mAdapter != null) {
            mAdapter.setViewPager(this);
        }
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setPageMargin(int marginPixels) {
        mPageMargin = marginPixels;
        requestLayout();
    }

    public int getPageMargin() {
        return mPageMargin;
    }

    public void setOffscreenPageLimit(int limit) {
        // Values below 1 become 1, so the neighbours of the centre item always exist.
        mOffscreenPageLimit = Math.max(limit, 1);
        requestLayout();
    }

    public int getClientWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * The child views of the items that currently exist.
     */
    public Iterable<View> getExistingViews() {
        ArrayList<View> views = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children that do not belong to a current item are skipped.
            if (infoForChild(child) != null) {
                views.add(child);
            }
        }
        return views;
    }

    public boolean isDraggingOrScrolling() {
        return mScrollState != SCROLL_STATE_IDLE;
    }

    protected int getCurrentStop() {
        return mCurrentStop;
    }

    /**
     * Jumps to the stop without animation. The listener is told of a selected page, but not of a
     * finished scroll, since no scroll took place.
     */
    protected void setCurrentStop(int stop) {
        // Compared before abortSettling, which can move mCurrentStop to the abandoned settle
        // target.
        boolean changed = (stop != mCurrentStop);
        abortSettling();
        mCurrentStop = stop;
        // Before the first layout, or with no adapter, only the stop is stored; onLayout applies
        // it later.
        if ((getWidth() > 0) && (mAdapter != null)) {
            scrollTo(getStopOffset(stop), 0);
            // populate adds and removes children, which is avoided during a layout pass; onLayout
            // calls populate itself.
            if (!isInLayout()) {
                populate();
            }
        }
        requestLayout();
        if (changed && (mOnPageChangeListener != null)) {
            mOnPageChangeListener.onPageSelected(this, stop);
        }
    }

    // Adapter notifications

    void onScrollStopsChanged() {
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getPageStopCount();
        // For example, with the current stop at 8 and the count dropping to 6, it becomes 5; with
        // a count of 0 it becomes 0.
        if (mCurrentStop >= count) {
            mCurrentStop = Math.max(count - 1, 0);
        }
        requestLayout();
    }

    void onPageWidthsChanged() {
        requestLayout();
    }

    // Geometry

    private int getStopOffset(int stop) {
        return mAdapter.getPageStopPointOffset(stop);
    }

    private int getLastStop() {
        return mAdapter.getPageStopCount() - 1;
    }

    /**
     * The cost is linear in position. For example, widths 800 and 600 with a margin of 20 put item
     * 2 at 820 + 620 = 1440.
     */
    private int getItemLeft(int position) {
        int left = 0;
        for (int i = 0; i < position; i++) {
            left += mAdapter.getPageWidth(i) + mPageMargin;
        }
        return left;
    }

    /**
     * The item under the centre of the visible area.
     */
    private int getCenterItem() {
        // Each item owns its width plus the margin after it. For example, with width 800, margin
        // 20, client width 800 and scroll 500, the centre is 900, which is past item 0's 820, so
        // item 1 is returned.
        int count = mAdapter.getPageCount();
        int center = getScrollX() + getClientWidth() / 2;
        int left = 0;
        for (int i = 0; i < count; i++) {
            left += mAdapter.getPageWidth(i) + mPageMargin;
            if (center < left) {
                return i;
            }
        }
        // A centre past every item counts as the last item.
        return count - 1;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    /**
     * Creates the items around the centre item and destroys the ones further away.
     */
    void populate() {
        // Nothing can be placed until the view has been measured.
        if ((mAdapter == null) || (getClientWidth() <= 0) || (getWidth() <= 0)) {
            return;
        }
        int count = mAdapter.getPageCount();
        if (count == 0) {
            return;
        }
        int current = getCenterItem();
        // The window is clipped to the valid range; for example, with current 5, limit 1 and count
        // 6, items 4..5 exist.
        int first = Math.max(0, current - mOffscreenPageLimit);
        int last = Math.min(count - 1, current + mOffscreenPageLimit);

        mAdapter.startUpdate(this);
        // Iterating backwards keeps indices valid while items are removed.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            if ((ii.position < first) || (ii.position > last) || (ii.position >= count)) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        ItemInfo currentInfo = null;
        for (int position = first; position <= last; position++) {
            ItemInfo ii = infoForPosition(position);
            if (ii == null) {
                // Only positions without an item are instantiated, so existing children are kept
                // across calls.
                ii = new ItemInfo(position, mAdapter.instantiateItem(this, position));
                mItems.add(ii);
            }
            if (position == current) {
                currentInfo = ii;
            }
        }
        if (currentInfo != null) {
            mAdapter.setPrimaryItem(this, current, currentInfo.object);
        }
        mAdapter.finishUpdate(this);
    }

    // Measuring and layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pager takes the size its parent offers; an UNSPECIFIED spec yields 0, and populate
        // then does nothing.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        // populate runs first so that items it creates are measured in the same pass.
        populate();
        measureItemChildren();
    }

    private void measureItemChildren() {
        if ((mAdapter == null) || (getClientWidth() <= 0)) {
            return;
        }
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            if (ii == null) {
                continue;
            }
            // Each item gets exactly its adapter width and the full height inside the padding.
            child.measure(MeasureSpec.makeMeasureSpec(mAdapter.getPageWidth(ii.position), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onSizeChanged(this, w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mAdapter == null) {
            return;
        }
        // While dragging or settling the scroll is left alone; when idle it snaps to the current
        // stop, clamped to the last stop.
        if ((mScrollState == SCROLL_STATE_IDLE) && (mAdapter.getPageStopCount() > 0)) {
            int stop = Math.min(mCurrentStop, getLastStop());
            int offset = getStopOffset(stop);
            if (getScrollX() != offset) {
                scrollTo(offset, 0);
            }
        }
        populate();
        measureItemChildren();
        int top = getPaddingTop();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            if (ii == null) {
                continue;
            }
            // Children are placed in scroll coordinates, so changing the scroll position moves
            // them without a new layout.
            int left = getPaddingLeft() + getItemLeft(ii.position);
            child.layout(left, top, left + mAdapter.getPageWidth(ii.position), top + height);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if ((mOnPageChangeListener != null) && (mAdapter != null) && (mAdapter.getPageCount() > 0)
                && (getClientWidth() > 0)) {
            int position = getCenterItem();
            // For example, with item 1 at left 820 and scroll 900, the listener gets (1, 80).
            mOnPageChangeListener.onPageScrolled(this, position, l - getItemLeft(position));
        }
    }

    // Touch handling

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Without stops there is nothing to page through, so touches go to the children.
        if ((mAdapter == null) || (mAdapter.getPageStopCount() == 0)) {
            return false;
        }
        final int action = ev.getActionMasked();
        // Up and cancel end the gesture; onTouchEvent handles settling when the pager already owns
        // it.
        if ((action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_UP)) {
            resetTouch();
            return false;
        }
        // Once this gesture has been decided, later events return at once without re-examining it.
        if (action != MotionEvent.ACTION_DOWN) {
            if (mIsBeingDragged) {
                return true;
            }
            if (mIsUnableToDrag) {
                return false;
            }
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionX = mLastMotionX = ev.getX();
                mInitialMotionY = ev.getY();
                mIsUnableToDrag = false;
                // A touch during settling stops the animation where it is, and the finger takes
                // over from there; the drag's start stop is the abandoned target.
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    // Catches a settling pager and continues it as a drag.
                    abortSettling();
                    startDrag();
                } else {
                    mIsBeingDragged = false;
                }
                break;
            // A second finger hands the rest of the gesture to the children.
            case MotionEvent.ACTION_POINTER_DOWN:
                // Pinches belong to the children.
                mIsUnableToDrag = true;
                break;
            case MotionEvent.ACTION_MOVE: {
                final float x = ev.getX();
                final float dx = x - mLastMotionX;
                final float xDiff = Math.abs(x - mInitialMotionX);
                final float yDiff = Math.abs(ev.getY() - mInitialMotionY);
                // checkV is false, so only descendants under the touch point are asked, not the
                // pager itself.
                if ((dx != 0) && canScroll(this, false, (int) dx, (int) x, (int) ev.getY())) {
                    // The child scrolls in this direction itself.
                    mLastMotionX = x;
                    mIsUnableToDrag = true;
                    return false;
                }
                // Horizontal movement must exceed the slop and be more than twice the vertical;
                // for example, xDiff 30 with yDiff 14 drags, because 15 > 14.
                if ((xDiff > mTouchSlop) && (xDiff * 0.5f > yDiff)) {
                    startDrag();
                    mLastMotionX = x;
                } else if (yDiff > mTouchSlop) {
                    mIsUnableToDrag = true;
                }
                break;
            }
        }
        // Moves seen during interception feed the tracker too, so a fling's velocity counts the
        // early motion.
        trackVelocity(ev);
        // True takes the rest of the gesture away from the children.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if ((mAdapter == null) || (mAdapter.getPageStopCount() == 0)) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                abortSettling();
                mInitialMotionX = mLastMotionX = ev.getX();
                mInitialMotionY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    final float xDiff = Math.abs(ev.getX() - mInitialMotionX);
                    final float yDiff = Math.abs(ev.getY() - mInitialMotionY);
                    // This only applies when no child took the down event; the test here is the
                    // looser xDiff > yDiff.
                    if ((xDiff > mTouchSlop) && (xDiff > yDiff)) {
                        startDrag();
                        mLastMotionX = ev.getX();
                    }
                }
                if (mIsBeingDragged) {
                    performDrag(ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    // Pixels per second, capped at the system's maximum fling velocity.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocity = (int) mVelocityTracker.getXVelocity();
                    settleToStop(determineTargetStop(velocity));
                } else {
                    // A touch that never became a drag settles back to the current stop, which
                    // finishes at once if already there.
                    settleToStop(mCurrentStop);
                }
                resetTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    // A cancelled drag settles as if released with no velocity: to the nearer
                    // stop.
                    settleToStop(determineTargetStop(0));
                }
                resetTouch();
                break;
        }
        // Every event is consumed once the pager sees it.
        return true;
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void resetTouch() {
        mIsBeingDragged = false;
        mIsUnableToDrag = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void startDrag() {
        mIsBeingDragged = true;
        mDragStartStop = mCurrentStop;
        if (getParent() != null) {
            // Keeps ancestors from intercepting the rest of this drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    private void performDrag(float x) {
        float deltaX = mLastMotionX - x;
        mLastMotionX = x;
        // The scroll cannot go past the first or last stop's offset, so there is no overscroll.
        int minScroll = getStopOffset(0);
        int maxScroll = getStopOffset(getLastStop());
        int scrollX = (int) Math.max(minScroll, Math.min(maxScroll, getScrollX() + deltaX));
        scrollTo(scrollX, 0);
        // Items are created and destroyed as the centre moves during the drag.
        populate();
    }

    /**
     * The stop to settle at after a drag: a fling goes on to the next stop in its direction,
     * otherwise the nearer of the two stops around the scroll position wins. The target is at most
     * one stop away from where the drag began.
     */
    private int determineTargetStop(int velocity) {
        int lastStop = getLastStop();
        int scrollX = getScrollX();
        int before = 0;
        // before ends as the highest stop whose offset is at or left of the scroll position, or 0
        // if none is.
        for (int i = 0; i <= lastStop; i++) {
            if (getStopOffset(i) <= scrollX) {
                before = i;
            }
        }
        int after = Math.min(before + 1, lastStop);
        int target;
        if (Math.abs(velocity) > mMinimumVelocity) {
            // Negative velocity means the finger moved left, which advances toward the later stop.
            target = (velocity < 0) ? after : before;
        } else {
            int beforeOffset = getStopOffset(before);
            int span = getStopOffset(after) - beforeOffset;
            // For example, with stops at 0 and 1000 and scroll 600, 1200 > 1000 picks after. When
            // before is the last stop the span is 0 and before wins.
            target = ((span > 0) && ((scrollX - beforeOffset) * 2 > span)) ? after : before;
        }
        // For example, a drag that began at stop 3 and computed 5 settles at 4.
        target = Math.max(mDragStartStop - 1, Math.min(mDragStartStop + 1, target));
        return Math.max(0, Math.min(lastStop, target));
    }

    private void settleToStop(int stop) {
        int targetX = getStopOffset(stop);
        int dx = targetX - getScrollX();
        // mCurrentStop still holds the old stop here; finishSettling commits the new one.
        boolean changed = (stop != mCurrentStop);
        mSettleTargetStop = stop;
        // Selection is reported as soon as the target is chosen, before the animation runs.
        if (changed && (mOnPageChangeListener != null)) {
            mOnPageChangeListener.onPageSelected(this, stop);
        }
        if (dx == 0) {
            finishSettling();
            return;
        }
        int width = Math.max(getClientWidth(), 1);
        // The duration is 100 ms plus 400 ms per client width; for example, 540 px on a 1080 px
        // view gives 300 ms, and 1.25 widths or more reach the 600 ms cap.
        int duration = Math.min(MAX_SETTLE_DURATION, 100 + (int) (Math.abs(dx) * 400f / width));
        mScroller.startScroll(getScrollX(), 0, dx, 0, duration);
        setScrollState(SCROLL_STATE_SETTLING);
        postOnAnimation(mSettleRunnable);
    }

    private void continueSettling() {
        if (mScrollState != SCROLL_STATE_SETTLING) {
            return;
        }
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            // Items follow the animated position frame by frame.
            populate();
        }
        if (mScroller.isFinished()) {
            finishSettling();
        } else {
            postOnAnimation(mSettleRunnable);
        }
    }

    private void finishSettling() {
        int stop = mSettleTargetStop;
        mSettleTargetStop = -1;
        mCurrentStop = stop;
        // Snaps to the exact offset in case the scroller stopped short of it.
        scrollTo(getStopOffset(stop), 0);
        setScrollState(SCROLL_STATE_IDLE);
        populate();
        // Reported on every completed settle, even one that did not move.
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onScrollingFinished(this, stop);
        }
    }

    private void abortSettling() {
        if (mScrollState == SCROLL_STATE_SETTLING) {
            removeCallbacks(mSettleRunnable);
            mScroller.abortAnimation();
            // The target is adopted as the current stop even though the scroll stays where it was;
            // the next idle layout snaps to it.
            if (mSettleTargetStop >= 0) {
                mCurrentStop = mSettleTargetStop;
            }
            mSettleTargetStop = -1;
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    private void setScrollState(int state) {
        // Repeated states are not reported again.
        if (mScrollState == state) {
            return;
        }
        mScrollState = state;
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(this, state);
        }
    }

    /**
     * Whether a descendant under the point can scroll horizontally by dx itself.
     */
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            // Children are checked from last to first, so the one drawn on top wins.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                // The point is shifted by this group's scroll and the child's position into the
                // child's own coordinates.
                if ((x + scrollX >= child.getLeft()) && (x + scrollX < child.getRight())
                        && (y + scrollY >= child.getTop()) && (y + scrollY < child.getBottom())
                        && canScroll(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        // A finger moving right (dx > 0) needs the content to scroll left, so the direction is
        // negated.
        return checkV && v.canScrollHorizontally(-dx);
    }

    // State

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putInt("currentStop", mCurrentStop);
        if (mAdapter != null) {
            bundle.putParcelable("adapterState", mAdapter.saveState());
        }
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("superState"));
        // The restored stop takes effect on the next layout, which snaps the scroll to it.
        mCurrentStop = bundle.getInt("currentStop");
        if (mAdapter != null) {
            // Adapter state is restored only if an adapter is already set.
            mAdapter.restoreState(bundle.getParcelable("adapterState"), getClass().getClassLoader());
        }
        requestLayout();
    }
}
