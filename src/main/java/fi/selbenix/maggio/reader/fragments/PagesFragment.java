/*
 * Shows an issue's pages in a SpreadPager through a PagesPagerAdapter, and remembers the reading
 * position between sessions. onCreate resolves the issue from Maggio's presentation info using the
 * identifier in the arguments and loads the stored content index into mPendingCurrentPage.
 * onCreateView builds the view and the adapter once, then applies that pending page; onPause
 * writes the adapter's current content index to preferences. Page requests made before the adapter
 * exists wait in mPendingCurrentPage. Orientation is recomputed on start, on view creation and on
 * configuration change.
 */
package fi.selbenix.maggio.reader.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.SpreadPager;

public class PagesFragment extends Fragment {
    public static final String ENABLE_CROSSWORDS = "enable_crosswords";
    public static final int NAVIGATION_BAR_THICKNESS = 60;
    private GridButtonListener mGridButtonListener;
    private IssueViewModel mIssue;
    private PagesPagerAdapter mPagesPagerAdapter;
    /**
     * The page to show once the adapter exists. It is set by onCreate, setCurrentPage and
     * onDestroyView, and cleared when onCreateView applies it.
     */
    private PageViewModel mPendingCurrentPage;
    private SharedPreferences mPrefs;
    private View mRootView;
    private RuleEngine mRuleEngine;
    private SpreadPager mSpreadPager;

    public interface GridButtonListener {
        void onShowGridToc(View view);
    }

    /**
     * onCreate and onCreateView read both arguments back. An identifier with no presentation info
     * registered in Maggio makes onCreate finish the activity.
     */
    public static PagesFragment newInstance(String issuePresentationIdentifer, boolean enableCrosswords) {
        PagesFragment pagesFragment = new PagesFragment();
        Bundle args = new Bundle();
        args.putString("MaggioReaderIssuePresentationIdentifier", issuePresentationIdentifer);
        args.putBoolean(ENABLE_CROSSWORDS, enableCrosswords);
        pagesFragment.setArguments(args);
        return pagesFragment;
    }

    /**
     * Needs mIssue from onCreate and passes the current display and configuration to the adapter's
     * static rule.
     */
    private Orientation orientationForIssue() {
        if (this.mIssue != null) {
            return PagesPagerAdapter.orientationForIssue(AndroidVersionUtils.display(getActivity()),
                    getActivity().getResources().getConfiguration(), this.mIssue);
        }
        throw new IllegalStateException("Must have issue");
    }

    private void updateOrientation() {
        if (this.mPagesPagerAdapter != null) {
            this.mPagesPagerAdapter.onOrientationChange(orientationForIssue());
        }
    }

    /**
     * Before the adapter exists this is the pending page, which is null if onCreate did not run
     * its setup.
     */
    public PageViewModel getCurrentPage() {
        if (this.mPagesPagerAdapter != null) {
            return this.mPagesPagerAdapter.getCurrentPage();
        }
        return this.mPendingCurrentPage;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.info("onConfigurationChanged currentOrientation " + getResources().getConfiguration().orientation);
        updateOrientation();
        updateLayout();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is already finishing, no fields are set, and onCreateView then returns
        // null too.
        if (!getActivity().isFinishing()) {
            String presentationIdentifier = getArguments().getString("MaggioReaderIssuePresentationIdentifier");
            Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(presentationIdentifier);
            if (presentationInfo == null) {
                Log.error("No presentation info.");
                getActivity().finish();
                return;
            }
            this.mIssue = presentationInfo.getIssue();
            this.mRuleEngine = Maggio.getInstance().getRuleEngine();
            this.mPrefs = AndroidVersionUtils.legacyPreferences(getActivity());
            // Saved index is clamped to the last page in case the issue now has fewer pages. It is
            // kept under the library issue id (the edition's UUID) as a content page index, the
            // way the editions library stores the page an edition is opened at; without one the
            // issue opens at its first page.
            this.mPendingCurrentPage = pageForContentIndex(this.mPrefs.getInt("lastPageIndex." + this.mIssue.getID(), -1));
        }
    }

    @SuppressLint({"InflateParams"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity().isFinishing()) {
            return null;
        }
        // The inflated root view is kept across onDestroyView, so a later call takes the else
        // branch and only refreshes orientation and layout.
        if (this.mRootView == null) {
            // Inflating with a null parent skips the container's layout params; hence the
            // InflateParams suppression.
            this.mRootView = inflater.inflate(R.layout.fragment_pages, null);
            if (this.mSpreadPager == null) {
                this.mSpreadPager = (SpreadPager) this.mRootView.findViewById(R.id.maggioReaderSpreadsPager);
                this.mSpreadPager.setPageMargin(50);
                // Keeps one spread prepared on each side of the visible one.
                this.mSpreadPager.setOffscreenPageLimit(1);
            }
            if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
                this.mSpreadPager.setBackgroundColor(-16776961);
            }
            if (this.mPagesPagerAdapter == null) {
                // The callback hides the soft keyboard from whichever view has focus. It checks
                // getActivity because the adapter may call it after the fragment is detached.
                this.mPagesPagerAdapter = new PagesPagerAdapter(getActivity(), getChildFragmentManager(), this.mRuleEngine,
                        getArguments().getString("MaggioReaderIssuePresentationIdentifier"), this.mIssue, this.mSpreadPager,
                        () -> {
                            if (getActivity() != null) {
                                android.view.View currentFocus = getActivity().getCurrentFocus();
                                if (currentFocus != null) {
                                    InputMethodManager input_method_manager = (InputMethodManager) getActivity().getSystemService("input_method");
                                    if (input_method_manager != null) {
                                        input_method_manager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                                    }
                                }
                            }
                        }, getArguments().getBoolean(ENABLE_CROSSWORDS));
            }
            // Orientation is set before the pending page is applied.
            updateOrientation();
            if (this.mPendingCurrentPage != null) {
                this.mPagesPagerAdapter.setCurrentPage(this.mPendingCurrentPage, null);
                // Cleared after it is applied, so getCurrentPage reads the adapter from now on.
                this.mPendingCurrentPage = null;
            }
            this.mRootView.findViewById(R.id.show_thumbnail_grid_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read at click time, so setGridButtonListener works before or
                    // after the view exists.
                    if (PagesFragment.this.mGridButtonListener != null) {
                        PagesFragment.this.mGridButtonListener.onShowGridToc(view);
                    }
                }
            });
        } else {
            updateOrientation();
            updateLayout();
        }
        return this.mRootView;
    }

    public void onDestroy() {
        super.onDestroy();
        if (this.mPagesPagerAdapter != null) {
            this.mPagesPagerAdapter.onDestroy();
        }
    }

    public void onDestroyView() {
        if (this.mPagesPagerAdapter != null) {
            // The current page is copied to the pending field, but getCurrentPage keeps reading
            // the adapter while it exists.
            this.mPendingCurrentPage = this.mPagesPagerAdapter.getCurrentPage();
            this.mPagesPagerAdapter.viewRemovedFromWindow();
        }
        if (this.mRootView != null) {
            ViewParent vp = this.mRootView.getParent();
            // Detaches the kept root view from its old parent. A view that still has a parent
            // cannot be added to a new one.
            if (vp instanceof ViewGroup) {
                ((ViewGroup) vp).removeView(this.mRootView);
            }
        }
        super.onDestroyView();
    }

    public void onPause() {
        super.onPause();
        // Needs the adapter and the preferences, which onCreateView and onCreate set.
        int contentIndex = this.mPagesPagerAdapter.getCurrentPage().getContentIndexInIssue();
        // An ad page has no content index; the page read before it stays stored.
        if (contentIndex >= 0) {
            // apply writes in the background under "lastPageIndex." plus the issue id, the same
            // key onCreate reads.
            this.mPrefs.edit().putInt("lastPageIndex." + this.mIssue.getID(), contentIndex).apply();
        }
    }

    /**
     * The last page whose content index is at most the given one (ad pages are not counted), or
     * the first page when there is none.
     */
    private PageViewModel pageForContentIndex(int contentIndex) {
        // Page 0 is the fallback when no page qualifies, for example when the stored index is -1.
        PageViewModel result = this.mIssue.getPage(0);
        for (int i = 0; i < this.mIssue.pageCount(); i++) {
            PageViewModel page = this.mIssue.getPage(i);
            int pageContentIndex = page.getContentIndexInIssue();
            // Later matches replace earlier ones. With content indices 0, 1, -1, 2, 3 and a stored
            // 2, the page at position 3 wins; with a stored 10, the last content page wins.
            if ((pageContentIndex >= 0) && (pageContentIndex <= contentIndex)) {
                result = page;
            }
        }
        return result;
    }

    public void onStart() {
        // Orientation and layout are refreshed before super.onStart. The rule engine then switches
        // to page mode before the adapter is told it appeared.
        updateOrientation();
        updateLayout();
        super.onStart();
        if (this.mRuleEngine != null) {
            this.mRuleEngine.setViewMode(RuleEngine.ViewMode.PAGES);
        }
        if (this.mPagesPagerAdapter != null) {
            this.mPagesPagerAdapter.onAppear();
        }
    }

    public void onStop() {
        super.onStop();
        if (this.mPagesPagerAdapter != null) {
            this.mPagesPagerAdapter.onStop();
            // When the activity is finishing, the adapter is torn down here as well as being
            // stopped.
            if (getActivity().isFinishing()) {
                this.mPagesPagerAdapter.onDestroy();
            }
        }
    }

    /**
     * Forwarded to the adapter when it exists; otherwise kept as the pending page for
     * onCreateView.
     */
    public void setCurrentPage(PageViewModel page, String transition) {
        if (this.mPagesPagerAdapter != null) {
            this.mPagesPagerAdapter.setCurrentPage(page, transition);
        } else {
            this.mPendingCurrentPage = page;
        }
    }

    public void setGridButtonListener(GridButtonListener gridButtonListener) {
        this.mGridButtonListener = gridButtonListener;
    }

    private void updateLayout() {
    }


}
