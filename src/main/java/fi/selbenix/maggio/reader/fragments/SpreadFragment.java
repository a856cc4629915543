/*
 * Shows one spread of a presented issue, found from a position and a presentation identifier kept
 * in the argument bundle. The spread is looked up lazily in the Maggio registry. The zoom
 * listener, the one-page flag and the orientation may be set before or after the view exists: they
 * are kept in fields and applied in onCreateView. The spread is drawn only once the view, the
 * spread and a valid orientation are all present, and destroying the view releases it.
 */
package fi.selbenix.maggio.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.maggio.reader.view.ZoomView;

/**
 * One spread of the pager. Its view is the {@link SpreadView} itself, showing the spread at the
 * given position of the presented issue.
 */
public class SpreadFragment extends Fragment {
    private static final String ARG_POSITION = "position";
    /**
     * Same literal key that ThumbnailGridFragment reads the presentation identifier from.
     */
    private static final String ARG_IDENTIFIER = "MaggioReaderIssuePresentationIdentifier";

    private SpreadViewModel mSpread;
    private SpreadView mSpreadView;
    private ZoomView.ZoomViewListener mZoomViewListener;
    private boolean mForceOnePageLayout;
    /**
     * INVALID until setOrientation is called, so updateSpreadView draws nothing before then.
     */
    private Orientation mOrientation = Orientation.INVALID;

    /**
     * The crosswords flag is stored under PagesFragment's key and read back in onCreateView.
     */
    public static SpreadFragment newInstance(int position, String issuePresentationIdentifier, boolean enableCrosswords) {
        SpreadFragment fragment = new SpreadFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putString(ARG_IDENTIFIER, issuePresentationIdentifier);
        args.putBoolean(PagesFragment.ENABLE_CROSSWORDS, enableCrosswords);
        fragment.setArguments(args);
        return fragment;
    }

    public SpreadViewModel getSpread() {
        // Cached only once found; while the presentation info is missing this returns null and the
        // next call tries again.
        if (mSpread == null) {
            Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(requireArguments().getString(ARG_IDENTIFIER));
            if (presentationInfo != null) {
                mSpread = presentationInfo.getIssue().getSpread(requireArguments().getInt(ARG_POSITION));
            }
        }
        return mSpread;
    }

    public void setZoomViewListener(ZoomView.ZoomViewListener listener) {
        mZoomViewListener = listener;
        // With no view yet the value is only stored, and onCreateView applies it later.
        if (mSpreadView != null) {
            mSpreadView.setZoomViewListener(listener);
        }
    }

    public void setForceOnePageLayout(boolean forceOnePageLayout) {
        mForceOnePageLayout = forceOnePageLayout;
        if (mSpreadView != null) {
            mSpreadView.setForceOnePageLayout(forceOnePageLayout);
        }
    }

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
        updateSpreadView();
    }

    private void updateSpreadView() {
        SpreadViewModel spread = getSpread();
        // With the orientation still INVALID, set is skipped, and setOrientation calls this again
        // later.
        if ((mSpreadView != null) && (spread != null) && mOrientation.isValid()) {
            mSpreadView.set(spread, mOrientation, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        mSpreadView = new SpreadView(requireActivity(),
                ImagePurpose.withTargetPage(0),
                args.getString(ARG_IDENTIFIER),
                args.getBoolean(PagesFragment.ENABLE_CROSSWORDS));
        mSpreadView.setZoomViewListener(mZoomViewListener);
        mSpreadView.setForceOnePageLayout(mForceOnePageLayout);
        updateSpreadView();
        return mSpreadView;
    }

    @Override
    public void onDestroyView() {
        // The view is released before the framework tears it down.
        recycle();
        super.onDestroyView();
    }

    /**
     * Lets go of the spread view's pages and renderings; the view is not used again.
     */
    public void recycle() {
        // Setting the field to null makes a second call do nothing; after that, the setters only
        // store their values until onCreateView builds a new view.
        if (mSpreadView != null) {
            mSpreadView.didDisappear();
            mSpreadView.dispose();
            mSpreadView.recycle();
            mSpreadView = null;
        }
    }
}
