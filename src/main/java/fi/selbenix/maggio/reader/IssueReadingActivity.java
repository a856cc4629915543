/*
 * Hosts the reading screen for one issue, whose presentation info is looked up in the Maggio
 * singleton by an identifier passed in the intent. onCreate validates that info, picks the allowed
 * screen orientation, builds the table-of-contents drawer and adds the pages fragment. It then
 * swaps in a thumbnail grid on request through a back-stack entry, and the TOC or a grid tap pops
 * it to jump to a page. Lifecycle callbacks clear the shared image caches, keep the rule engine's
 * current issue in step and report reading, rotation and navigation events to an analytics
 * listener. Teardown runs once, whether from a finishing pause or from destroy.
 */
package fi.selbenix.maggio.reader;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.fragments.PagesFragment;
import fi.selbenix.maggio.reader.fragments.PagesPagerAdapter;
import fi.selbenix.maggio.reader.fragments.ThumbnailGridFragment;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.toc.TocViewManager;

/**
 * The activity that embeds and displays {@link IssueViewModel}s.
 */
public class IssueReadingActivity extends AppCompatActivity implements PagesFragment.GridButtonListener, ThumbnailGridFragment.Listener {
    /**
     * Intent extra passed on to PagesFragment.newInstance; it defaults to false when absent.
     */
    static final String ENABLE_CROSSWORDS = "enable_crosswords";
    /**
     * Intent extra with an optional message that is shown as a toast whenever setup fails and the
     * activity finishes.
     */
    static final String ERROR_MESSAGE_KEY = "errorMessage";
    /**
     * Lets checkForCreatingFragment find an already-added pages fragment, so that repeated calls
     * from onCreate, onStart and configuration changes don't add a second one.
     */
    private static final String TAG_PAGES_FRAGMENT = "fragment_pages";
    public static boolean DEBUG_COLOR_VIEWS = false;
    /**
     * Guards cleanUpOnFinish, which both onPause (when finishing) and onDestroy call, so that
     * teardown and the destroy analytics event happen only once.
     */
    private boolean mDidCleanUpOnFinish = false;
    /**
     * The issue being displayed in {@link PagesFragment}. Only usable after
     * {@link #onCreate(Bundle)} has been called.
     */
    private IssueViewModel mIssue;
    /**
     * Read from the intent in onCreate and used later to delete the matching presentation info
     * from Maggio during cleanup.
     */
    private String mIssuePresentationIdentifier;
    private RuleEngine mRuleEngine;
    private AnalyticsListener mAnalyticsListener;
    private PagesFragment mPagesFragment;
    private ThumbnailGridFragment mThumbnailGridFragment;
    private TocViewManager mTocViewManager;
    /**
     * Null until the first updateOrientation call, which is what suppresses the rotation event for
     * the initial value.
     */
    private Orientation mOrientation;

    /**
     * Adds the pages fragment only when the issue can be laid out in the current orientation. When
     * a fragment with the tag already exists, nothing is changed.
     */
    private void checkForCreatingFragment() {
        if (!isInSupportedOrientation()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        PagesFragment currentPagesFragment = (PagesFragment) fm.findFragmentByTag(TAG_PAGES_FRAGMENT);
        if (currentPagesFragment == null) {
            currentPagesFragment = PagesFragment.newInstance(getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"),
                    getIntent().getBooleanExtra(ENABLE_CROSSWORDS, false));
            fm.beginTransaction()
                    .add(R.id.maggioReaderIssueContentLayout, currentPagesFragment, TAG_PAGES_FRAGMENT)
                    .commit();
            // Runs the add synchronously, so the fragment is attached before its listener is set
            // and before callbacks such as onShowGridToc call into mPagesFragment.
            fm.executePendingTransactions();
            mPagesFragment = currentPagesFragment;
            mPagesFragment.setGridButtonListener(this);
        }
    }

    private void cleanUpOnFinish() {
        if (mDidCleanUpOnFinish) {
            return;
        }
        mDidCleanUpOnFinish = true;
        Log.debug("Performing cleanup.");
        if (mIssue != null) {
            mIssue.invalidateSlotAdFlights();
        }
        if (mAnalyticsListener != null) {
            mAnalyticsListener.onIssueReadingActivityDestroy(getAnalyticsInfo());
        }
        // The Maggio singleton is touched only when configured, because onCreate can finish early
        // when it is not.
        if (Maggio.isInstanceConfigured()) {
            Maggio.getInstance().deletePresentationInfo(mIssuePresentationIdentifier);
            Maggio.getInstance().getImageCacheManager().clearAllCaches();
        }
        if (mRuleEngine != null) {
            mRuleEngine.setCurrentlyReadingIssue(null);
        }
    }

    /**
     * Lint's RTL warning is suppressed because the drawer is pinned with Gravity.LEFT rather than
     * START.
     */
    @SuppressLint("RtlHardcoded")
    private void configureView(IssueViewModel issue) {
        setContentView(R.layout.activity_issue_reading);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.maggioReaderIssueReadingActivityDrawerLayout);
        ListView tocListView = (ListView) findViewById(R.id.maggioReaderIssueTocListView);
        if (drawerLayout == null || tocListView == null) {
            throw new IllegalStateException("Views could not be fetched from XML");
        }
        // The drawer width fills the screen when the fullWidthTocView resource is true; otherwise
        // it is 320dp converted to pixels for this display.
        int listViewWidth = getResources().getBoolean(R.bool.fullWidthTocView) ? DrawerLayout.LayoutParams.MATCH_PARENT : (int) Helpers.convertDpToPixels(IssueReadingActivity.this, 320.0F);
        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(listViewWidth, DrawerLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.LEFT;
        tocListView.setLayoutParams(params);
        // Choosing a TOC entry moves the pager to that page and pops the back stack, which removes
        // the thumbnail grid if it is showing.
        mTocViewManager = new TocViewManager(tocListView, drawerLayout, page -> {
            mPagesFragment.setCurrentPage(issue.getPage(page), "tap");
            getSupportFragmentManager().popBackStack();
        });
        mTocViewManager.setTocList(issue.getArticlesForToc());
        // Called after setContentView, so the container that the pages fragment is added to
        // exists.
        checkForCreatingFragment();
    }

    /**
     * The toast is optional, but the activity always finishes.
     */
    private void displayCustomErrorToastAndFinish() {
        String errorMessage = getIntent().getStringExtra(ERROR_MESSAGE_KEY);
        if (errorMessage != null) {
            Toast.makeText(IssueReadingActivity.this, errorMessage, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * Each getter reads mIssue at call time and returns an empty string while no issue is set.
     */
    public AnalyticsListener.AnalyticsInfo getAnalyticsInfo() {
        return new AnalyticsListener.AnalyticsInfo() {

            @Override
            public String getIssueID() {
                return mIssue == null ? "" : mIssue.getID();
            }

            @Override
            public String getIssueTitle() {
                return mIssue == null ? "" : mIssue.getTitle();
            }

            @Override
            public String getProductName() {
                return mIssue == null ? "" : mIssue.getProductName();
            }

            @Override
            public String getProductTag() {
                return mIssue == null ? "" : mIssue.getProductTag();
            }
        };
    }

    /**
     * Looked up afresh on every call rather than using mAnalyticsListener. It returns null once
     * the presentation info is missing, for example after cleanup has deleted it.
     */
    private AnalyticsListener getAnalyticsListener() {
        Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
        if (presentationInfo != null) {
            return presentationInfo.getAnalyticsListener();
        }
        return null;
    }

    /**
     * A null or INVALID orientation is reported as "unknown".
     */
    private String getAnalyticsOrientation() {
        if (mOrientation == Orientation.PORTRAIT) {
            return "portrait";
        } else if (mOrientation == Orientation.LANDSCAPE) {
            return "landscape";
        } else {
            return "unknown";
        }
    }

    private boolean isInSupportedOrientation() {
        return orientationForIssue() != Orientation.INVALID;
    }

    /**
     * Returns null when there is no issue. Otherwise PagesPagerAdapter decides from the display,
     * the current configuration and the issue.
     */
    private Orientation orientationForIssue() {
        if (mIssue != null) {
            return PagesPagerAdapter.orientationForIssue(AndroidVersionUtils.display(this),
                    getResources().getConfiguration(),
                    mIssue);
        } else {
            return null;
        }
    }

    /**
     * Reports a rotation only on a change between two set values. For example, null to PORTRAIT
     * just stores PORTRAIT, while a later change from PORTRAIT to LANDSCAPE sends onRotated with
     * "landscape".
     */
    private void updateOrientation() {
        Orientation orientationForIssue = orientationForIssue();
        if (mOrientation != orientationForIssue) {
            boolean fromUnset = false;
            if (mOrientation == null) {
                fromUnset = true;
            }
            mOrientation = orientationForIssue;
            if (fromUnset) {
                // avoid notifying the delegate JUST when we're setting up the first orientation.
                return;
            }
            if (getAnalyticsListener() != null) {
                getAnalyticsListener().onRotated(getAnalyticsInfo(), getAnalyticsOrientation());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.info("onConfigurationChanged to orientation " + newConfig.orientation);
        super.onConfigurationChanged(newConfig);
        if (isFinishing()) {
            return;
        }
        // A rotation can make an unsupported layout supported, so the pages fragment may be
        // created only now.
        checkForCreatingFragment();
        Maggio.getInstance().getImageCacheManager().clearAllCaches();
        // Runs after the cache clear and reads the new configuration, so the analytics event
        // reports the orientation just entered.
        updateOrientation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restoring from saved state is not handled, so the activity finishes. super.onCreate must
        // still run, and the isFinishing check below then stops setup.
        if(savedInstanceState != null || !Maggio.isInstanceConfigured()) {
            Log.debug("restored from previous instance (not yet supported) or Maggio not configured, finishing");
            finish();
        }
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        mIssuePresentationIdentifier = getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier");
        if (mIssuePresentationIdentifier == null) {
            Log.error("Presentation info identifier is null.");
            displayCustomErrorToastAndFinish();
            return;
        }
        Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
        if (presentationInfo == null) {
            Log.error("Cannot find presentation info for identifier '" + mIssuePresentationIdentifier + "'.");
            displayCustomErrorToastAndFinish();
            return;
        }
        mIssue = presentationInfo.getIssue();
        mRuleEngine = Maggio.getInstance().getRuleEngine();
        mAnalyticsListener = presentationInfo.getAnalyticsListener();
        // The product tag from the intent is stored on the presentation info, which is where the
        // analytics info's getProductTag reads it through the issue.
        presentationInfo.setProductTag(getIntent().getStringExtra("ProductTag"));
        if (mIssue == null) {
            Log.error("Issue is null");
            displayCustomErrorToastAndFinish();
            return;
        }
        // An issue that supports both orientations, or portrait with a spread layout, may rotate
        // freely. Portrait-only or landscape-only issues are locked to that orientation, still
        // following the sensor. An issue that supports neither orientation ends the activity with
        // the error toast.
        if ((mIssue.supportsPortrait() && mIssue.supportsLandscape())
                || (mIssue.supportsPortrait() && mIssue.usesSpreadLayout())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if (mIssue.supportsPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (mIssue.supportsLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            Log.error("Issue doesn't seem to support any orientation '" + mIssue + "'.");
            displayCustomErrorToastAndFinish();
            return;
        }
        // The view is built before updateOrientation, so the first orientation is stored without a
        // rotation event before the start-reading event is sent.
        configureView(mIssue);
        updateOrientation();
        if (mAnalyticsListener != null) {
            mAnalyticsListener.onDidStartReading(getAnalyticsInfo());
        }
    }

    @Override
    public void onDestroy() {
        // The fragment references are dropped before cleanup so the destroyed activity no longer
        // holds them.
        mPagesFragment = null;
        mThumbnailGridFragment = null;
        cleanUpOnFinish();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.warn("onLowMemory");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Image caches are cleared on every pause. When finishing, cleanup runs here rather than
        // waiting for onDestroy, and the guard flag makes the later call a no-op.
        Maggio.getInstance().getImageCacheManager().clearAllCaches();
        if (isFinishing()) {
            cleanUpOnFinish();
        }
    }

    @Override
    public void onShowGridToc(View tappedView) {
        Log.info("Tapped '" + tappedView + "'.");
        FragmentManager fm = getSupportFragmentManager();
        Fragment existingFragment = fm.findFragmentById(R.id.maggioReaderIssueContentLayout);
        if (existingFragment instanceof ThumbnailGridFragment) {
            throw new IllegalStateException("Thumbnail grid fragment already exists");
        }
        if (mThumbnailGridFragment == null) {
            mThumbnailGridFragment = new ThumbnailGridFragment();
        }
        // When the pager has no current page, the grid is positioned at the issue's first page. If
        // neither page is available, no index is passed.
        PageViewModel currentPage = mPagesFragment.getCurrentPage();
        if (currentPage == null && mIssue != null) {
            currentPage = mIssue.getPage(0);
        }
        Bundle args = new Bundle();
        args.putString("MaggioReaderIssuePresentationIdentifier", getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
        // The intent may set the spread highlight color; otherwise the library's default color
        // resource is used.
        args.putInt("MaggioSpreadSelectionColor", getIntent().getIntExtra("MaggioSpreadSelectionColor", ContextCompat.getColor(this, R.color.maggio_default_spread_selection_color)));
        if (currentPage != null) {
            args.putInt("currentPageIndex", currentPage.getIndexInIssue());
        }
        mThumbnailGridFragment.setArguments(args);
        mThumbnailGridFragment.setListener(this);
        mThumbnailGridFragment.setBookmarksGateway(Maggio.getInstance().getBookmarksGateway());
        fm.beginTransaction()
                .replace(R.id.maggioReaderIssueContentLayout, mThumbnailGridFragment, "thumbnails")
                .addToBackStack("Thumbnails")
                .commit();
        fm.executePendingTransactions();
        if (getAnalyticsListener() != null) {
            getAnalyticsListener().onNavigatedToThumbnailGrid(getAnalyticsInfo(), "tap", getAnalyticsOrientation());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks this issue as being read in the rule engine; cleanup clears it again with null.
        if (mRuleEngine != null && mIssue != null) {
            mRuleEngine.setCurrentlyReadingIssue(mIssue.getID());
        }
        checkForCreatingFragment();
    }

    @Override
    public void onToggleToc(View tappedView) {
        // Does nothing before configureView has built the drawer manager, or while the drawer
        // cannot open.
        if (mTocViewManager == null || !mTocViewManager.canDrawerOpen()) {
            return;
        }
        if (!mTocViewManager.isDrawerOpen()) {
            // Opens the drawer at the current page, or at the first page when the pager has none;
            // this assumes the pages fragment exists.
            PageViewModel currentPage = mPagesFragment.getCurrentPage();
            mTocViewManager.openDrawer(currentPage == null ? 0 : currentPage.getIndexInIssue());
            if (getAnalyticsListener() != null) {
                getAnalyticsListener().onOpenedTOC(getAnalyticsInfo(), getAnalyticsOrientation());
            }
        } else {
            mTocViewManager.closeDrawer();
            if (getAnalyticsListener() != null) {
                getAnalyticsListener().onClosedTOC(getAnalyticsInfo(), getAnalyticsOrientation());
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        Log.warn("onTrimMemory, level: " + level);
        super.onTrimMemory(level);
        // Caches are cleared at every trim level, not only at severe ones.
        Maggio.getInstance().getImageCacheManager().clearAllCaches();
    }

    @Override
    public void thumbnailGridFragmentOnTap(ThumbnailGridFragment fragment, PageViewModel page) {
        mPagesFragment.setCurrentPage(page, "tap");
        getSupportFragmentManager().popBackStack();
    }
}
