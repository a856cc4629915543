/*
 * Shows every spread of the presented issue as a grid cell, with one SpreadView per cell. onCreate
 * finds the issue from the presentation identifier argument and finishes the activity if it is
 * gone; an optional current page index picks the selected spread. onCreateView lays out the grid,
 * then wires taps, the table of contents button and a scroll listener that passes the visible
 * pages to the shared rule engine, which onStart switches to grid mode. The orientation and cell
 * size are worked out again on each configuration change.
 */
package fi.selbenix.maggio.reader.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.maggio.reader.view.SpreadView;

import java.util.ArrayList;

/**
 * A grid of the issue's spreads as thumbnails. The spread holding the current page is framed in
 * the selection colour; tapping a thumbnail hands its first page to the listener, and the toolbar
 * button toggles the table of contents.
 */
public class ThumbnailGridFragment extends Fragment {

    public interface Listener {
        void thumbnailGridFragmentOnTap(ThumbnailGridFragment fragment, PageViewModel page);

        void onToggleToc(View tappedView);
    }

    /**
     * With no listener set, taps on cells and on the table of contents button do nothing.
     */
    private Listener mListener;
    /**
     * Passed to each SpreadView when it is created; reused cells keep the gateway they were built
     * with, so a later call affects only new cells.
     */
    private BookmarksGateway mBookmarksGateway;
    private IssueViewModel mIssue;
    private RuleEngine mRuleEngine;
    private String mIssuePresentationIdentifier;
    private int mSelectedColor = Color.TRANSPARENT;
    /**
     * -1 means no spread is selected: no cell is framed and the grid is not scrolled.
     */
    private int mSelectedSpreadIndex = -1;
    private Orientation mOrientation;
    /**
     * Set by layOut and read by the adapter for each cell's layout size.
     */
    private Size mCellSize;
    private GridView mGridView;

    public ThumbnailGridFragment() {
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setBookmarksGateway(BookmarksGateway bookmarksGateway) {
        mBookmarksGateway = bookmarksGateway;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        mIssuePresentationIdentifier = args.getString("MaggioReaderIssuePresentationIdentifier");
        // Without this argument the colour stays transparent.
        mSelectedColor = args.getInt("MaggioSpreadSelectionColor", Color.TRANSPARENT);
        Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
        if (presentationInfo == null) {
            // mIssue stays null here, so onCreateView returns the bare layout and the other null
            // checks skip their work.
            requireActivity().finish();
            return;
        }
        mIssue = presentationInfo.getIssue();
        mRuleEngine = Maggio.getInstance().getRuleEngine();
        if (args.containsKey("currentPageIndex")) {
            // The page index is turned into the index of its spread; for example, if page 5 sits
            // in the spread at index 3, spread 3 is framed and scrolled to.
            mSelectedSpreadIndex = mIssue.getPage(args.getInt("currentPageIndex")).getSpread().getIndexInIssue();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.thumbnail_grid_fragment, container, false);
        if (mIssue == null) {
            return root;
        }
        TextView title = root.findViewById(R.id.thumbnail_grid_toolbar_title);
        title.setText(mIssue.getTitle());
        root.findViewById(R.id.thumbnail_grid_toc_button).setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onToggleToc(view);
            }
        });

        mGridView = root.findViewById(R.id.thumbnail_grid_view);
        // layOut runs before the adapter is set, so mCellSize exists when getView first runs.
        layOut();
        mGridView.setAdapter(new ThumbnailAdapter());
        mGridView.setOnItemClickListener((parent, view, position, id) -> {
            if (mListener != null) {
                // A grid position is a spread index, because the adapter maps positions straight
                // to spreads.
                mListener.thumbnailGridFragmentOnTap(this, mIssue.getSpread(position).getFirstPage());
            }
        });
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Called on every scroll callback, so the rule engine's visible pages follow the
                // scrolling.
                updateVisiblePages(firstVisibleItem, visibleItemCount);
            }
        });
        if (mSelectedSpreadIndex >= 0) {
            // Scrolls the grid so the selected spread is in view when it opens.
            mGridView.setSelection(mSelectedSpreadIndex);
        }
        return root;
    }

    /**
     * The activity handles rotation itself, so the grid is laid out again for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mGridView != null) {
            // notifyDataSetChanged makes getView run again, applying the new cell size and
            // orientation to the cells already shown.
            layOut();
            ((BaseAdapter) mGridView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Works out the orientation and the cell size from the current configuration.
     */
    private void layOut() {
        // Uses the same orientationForIssue helper as PagesPagerAdapter, with the current display
        // and configuration.
        mOrientation = PagesPagerAdapter.orientationForIssue(AndroidVersionUtils.display(requireActivity()),
                getResources().getConfiguration(), mIssue);
        mCellSize = mIssue.sizeOfGridThumbnailInOrientation(mOrientation);
        // The column width is truncated to an int; the cell height is applied per cell in getView.
        mGridView.setColumnWidth((int) mCellSize.width);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mRuleEngine != null) {
            // Set on every start, so coming back to the grid puts the rule engine in grid mode
            // again.
            mRuleEngine.setViewMode(RuleEngine.ViewMode.TOC_GRID);
        }
    }

    @Override
    public void onDestroyView() {
        if (mGridView != null) {
            // Only cells attached to the grid at this moment are disposed.
            for (int i = 0; i < mGridView.getChildCount(); i++) {
                View child = mGridView.getChildAt(i);
                if (child instanceof SpreadView) {
                    ((SpreadView) child).dispose();
                }
            }
            mGridView = null;
        }
        super.onDestroyView();
    }

    /**
     * The pages of the visible thumbnails are rendered first.
     */
    private void updateVisiblePages(int firstVisibleSpread, int visibleSpreadCount) {
        // mRuleEngine is null when onCreate finished early; a count of zero leaves nothing to
        // report.
        if ((mRuleEngine == null) || (visibleSpreadCount <= 0)) {
            return;
        }
        ArrayList<Integer> pages = new ArrayList<>();
        // Capped at spreadCount; for example, with 6 spreads, a first visible index of 4 and a
        // count of 3, only spreads 4 and 5 are read, and their pages are added in spread order.
        for (int i = firstVisibleSpread; i < firstVisibleSpread + visibleSpreadCount && i < mIssue.spreadCount(); i++) {
            for (PageViewModel page : mIssue.getSpread(i).getPages()) {
                pages.add(page.getIndexInIssue());
            }
        }
        // The boxed list is copied into the int array that setVisiblePages takes.
        int[] visiblePages = new int[pages.size()];
        for (int i = 0; i < visiblePages.length; i++) {
            visiblePages[i] = pages.get(i);
        }
        mRuleEngine.setVisiblePages(visiblePages);
    }

    private class ThumbnailAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mIssue.spreadCount();
        }

        @Override
        public Object getItem(int position) {
            return mIssue.getSpread(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SpreadView spreadView;
            // A recycled SpreadView is reused; a new one gets the selection colour, the bookmarks
            // gateway and the presentation identifier.
            if (convertView instanceof SpreadView) {
                spreadView = (SpreadView) convertView;
            } else {
                spreadView = new SpreadView(parent.getContext(),
                        ImagePurpose.withTargetGrid(0),
                        mSelectedColor,
                        mBookmarksGateway,
                        mIssuePresentationIdentifier,
                        false);
            }
            // The layout size is set on every bind, so recycled cells also pick up a cell size
            // changed by rotation.
            spreadView.setLayoutParams(new AbsListView.LayoutParams((int) mCellSize.width, (int) mCellSize.height));
            SpreadViewModel spread = mIssue.getSpread(position);
            spreadView.set(spread, mOrientation, false);
            // Selection is set on every bind because a recycled view keeps the state of the spread
            // it last showed.
            spreadView.setSelected(position == mSelectedSpreadIndex);
            // Told about the spread's first page each time the cell is bound.
            spreadView.didAppearAt(spread.getFirstPage().getPage());
            return spreadView;
        }
    }
}
