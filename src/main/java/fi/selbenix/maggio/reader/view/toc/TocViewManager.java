/*
 * Turns a ListView inside a DrawerLayout into a table-of-contents drawer backed by a
 * TocViewAdapter. A tapped row reports its article's first page to the Listener and then closes
 * the drawer. The drawer stays locked closed while shut and is unlocked once open, so the user
 * cannot swipe it open but can swipe it shut. openDrawer first selects the entry covering the
 * current page, and setTocList supplies the entries.
 */
package fi.selbenix.maggio.reader.view.toc;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.Page;

import java.util.List;

public class TocViewManager implements DrawerLayout.DrawerListener {

    @NonNull private final TocViewAdapter mTocViewAdapter;
    @NonNull private final ListView mTocView;
    @NonNull private final DrawerLayout mDrawerLayout;

    public TocViewManager(@NonNull ListView tocView,
                          @NonNull DrawerLayout drawerLayout,
                          @NonNull Listener listener) {

        // Rows are inflated with the ListView's own context.
        mTocViewAdapter = new TocViewAdapter(LayoutInflater.from(tocView.getContext()));
        mTocView = tocView;

        mTocView.setAdapter(mTocViewAdapter);
        // The clicked position's Article is fetched from the adapter, only its first page is
        // reported, and then the drawer closes.
        mTocView.setOnItemClickListener((parent, view, position, id) -> {
            Page firstPage = ((Article) mTocViewAdapter.getItem(position)).getFirstPage();
            listener.onTocItemClicked(firstPage);

            closeDrawer();
        });

        mDrawerLayout = drawerLayout;
        mDrawerLayout.addDrawerListener(this);
        // Starts locked closed to match the closed drawer, and onDrawerOpened and onDrawerClosed
        // then switch the lock.
        setAllowSwipe(false);
    }

    /**
     * LOCKED_CLOSED stops the user from swiping the drawer open while openDrawer can still open it
     * from code, and UNLOCKED lets an open drawer be swiped shut.
     */
    private void setAllowSwipe(boolean allow) {
        if (allow) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * True only when the adapter holds entries, and it opens nothing itself.
     */
    public boolean canDrawerOpen() {
        return (mTocViewAdapter.getCount() > 0);
    }

    public void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(mTocView)) {
            mDrawerLayout.closeDrawer(mTocView);
        }
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mTocView);
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        setAllowSwipe(true);
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
        setAllowSwipe(false);
    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    public void openDrawer(int currentPageForDisplay) {

        // Scans from the last entry down and selects the first one whose first page index is at
        // most currentPageForDisplay + 1. Example: with entries starting at 0, 4 and 9 and
        // currentPageForDisplay 7, the bound is 8, which fails 9 and passes 4, so index 1 is
        // selected. When nothing matches, the selection is left unchanged.
        for (int index = mTocViewAdapter.getCount()-1; index >= 0; index--) {
            Article tocEntry = (Article) mTocViewAdapter.getItem(index);
            if (currentPageForDisplay + 1 >= tocEntry.getIndexOfFirstPage()) {
                mTocView.setSelection(index);
                break;
            }
        }

        if (!mDrawerLayout.isDrawerOpen(mTocView)) {
            mDrawerLayout.openDrawer(mTocView);
        }
    }

    public void setTocList(@NonNull List<Article> tocList) {
        mTocViewAdapter.setTocArticles(tocList);
    }


    public interface Listener {
        void onTocItemClicked(Page page);
    }
}
