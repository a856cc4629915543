package fi.selbenix.maggio.reader.view;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter for the reader's own {@link ViewPager}. Pages (items) may have different widths, and
 * the pager snaps to scroll stops that the adapter places, not to the items themselves.
 * Widths and stop offsets are in pixels of the pager's scroll coordinates; the item at index i
 * starts after the items before it, each followed by the pager's page margin.
 */
public abstract class PagerAdapter {
    /**
     * Set by ViewPager.setAdapter and cleared when the adapter is replaced. Notifications sent
     * while no pager is attached are dropped.
     */
    private ViewPager mViewPager;

    /** The number of items (views) that the pager lays out side by side. */
    public abstract int getPageCount();

    /** The number of stops that the pager can come to rest at. */
    public abstract int getPageStopCount();

    /** The scroll offset of the given stop. */
    public abstract int getPageStopPointOffset(int pageStopPoint);

    /** The width of the item at the given index. */
    public abstract int getPageWidth(int index);

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * startUpdate and finishUpdate bracket each batch of instantiateItem and destroyItem calls.
     * All three defaults do nothing.
     */
    public void startUpdate(ViewGroup container) {
    }

    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    public void finishUpdate(ViewGroup container) {
    }

    /**
     * The pager stores this under "adapterState"; the null default leaves nothing to restore.
     */
    public Parcelable saveState() {
        return null;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /** The stops (count or offsets) changed; the pager re-reads them. */
    public void notifyScrollStopsChanged() {
        if (mViewPager != null) {
            mViewPager.onScrollStopsChanged();
        }
    }

    /** The width of one item changed; the items after it move. */
    public void notifyPageWidthChanged(int index) {
        if (mViewPager != null) {
            mViewPager.onPageWidthsChanged();
        }
    }

    public void notifyPageWidthsChanged() {
        if (mViewPager != null) {
            mViewPager.onPageWidthsChanged();
        }
    }

    /**
     * Package-private, so only the pager attaches or detaches itself.
     */
    void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }
}
