/*
 * Tracks, for a single issue ID, whether the native common bitmap and palette managers exist,
 * creating both when that issue's rendering context begins and invalidating both when it ends.
 * Managers are only created after loadedCommonBitmapManagerInfoForIssue has recorded the common
 * store path, so that callback must arrive before the begin event. Instances come only from
 * create, which returns null when the native libraries fail to load. Events for any other issue ID
 * are ignored.
 */
package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.loading.CommonBitmapManagerInfoLoadListener;
import fi.selbenix.maggio.reader.model.Issue;

import java.io.File;

/**
 * Manages the lifecycle of the native common bitmap and palette managers of an issue.
 */
public class IssueRenderingLifecycle implements CommonBitmapManagerInfoLoadListener,
        IssueRenderingLifecycleListener {
    /**
     * Set once the issue's common store info has arrived; begin and end do nothing until then.
     */
    private boolean mCommonBitmapStoreInfoLoaded;

    private boolean mManagersCreated;

    private String mIssueID;

    /**
     * Absolute common store path, passed as the identifier to all four native calls.
     */
    private String mCommonManagersFileIdentifier;

    private IssueRenderingLifecycle(String issueID) {
        mIssueID = issueID;
    }

    public static IssueRenderingLifecycle create(String issueID) {
        boolean available = loadNativeLibraries();
        if (available) {
            return new IssueRenderingLifecycle(issueID);
        } else {
            return null;
        }
    }

    /**
     * Returns false, after logging, if either library throws UnsatisfiedLinkError.
     */
    public static boolean loadNativeLibraries() {
        try {
            // load codec binary
            System.loadLibrary("vpx");
            System.loadLibrary("maggio_native");
        } catch (UnsatisfiedLinkError e) {
            Log.error(e);
            return false;
        }
        return true;
    }

    @Override
    public boolean isCommonBitmapManagerLoaded() {
        // True from a begin that created the managers until the matching end invalidates them.
        return mManagersCreated;
    }

    @Override
    public void issueRenderingContextDidBeginForIssue(String issueID) {
        if (!issueID.equals(mIssueID)) {
            return;
        }

        if (!mCommonBitmapStoreInfoLoaded) {
            // common store is not enabled for this issue
            // or info not yet loaded.
            return;
        }

        if (mManagersCreated) {
            // already created
            return;
        }

        if (mCommonManagersFileIdentifier != null) {

            // entering issue context
            loadCommonBitmapManager(mCommonManagersFileIdentifier);

            createCommonPaletteManager(mCommonManagersFileIdentifier);
        } else {
            throw new IllegalStateException("Common managers id can't be null for issueID:"
                    + issueID);
        }
        // Set only after both native calls return, so a repeated begin returns early and does not
        // create the managers twice.
        mManagersCreated = true;
    }

    @Override
    public void issueRenderingContextDidEndForIssue(String issueID) {
        if (!issueID.equals(mIssueID)) {
            return;
        }

        if (!mCommonBitmapStoreInfoLoaded) {
            // common store is not enabled for this issue
            return;
        }

        if (!mManagersCreated) {
            // cannot destroy if not yet created
            return;
        }

        if (mCommonManagersFileIdentifier != null) {

            // exiting issue context
            invalidateCommonBitmapManager(mCommonManagersFileIdentifier);

            invalidateCommonPaletteManager(mCommonManagersFileIdentifier);

        } else {
            throw new IllegalStateException("Common managers id can't be null for issueID:"
                    + issueID);
        }
        // Cleared so that the next begin creates the managers again.
        mManagersCreated = false;
    }

    @Override
    public void loadedCommonBitmapManagerInfoForIssue(Issue issue) {
        if (!issue.getID().equals(mIssueID)) {
            return;
        }
        mCommonBitmapStoreInfoLoaded = true;

        String relativeCommonsPath = issue.getCommonBitmapStorePath();

        // A missing path becomes empty, so the identifier resolves against the issue base
        // directory alone.
        if (relativeCommonsPath == null) {
            relativeCommonsPath = "";
        }

        mCommonManagersFileIdentifier = new File(issue.getIssueBasePath(), relativeCommonsPath)
                .getAbsolutePath();
    }

    public static native void loadCommonBitmapManager(String fileIdentifier);

    public static native void invalidateCommonBitmapManager(String fileIdentifier);

    public static native void createCommonPaletteManager(String fileIdentifier);

    public static native void invalidateCommonPaletteManager(String fileIdentifier);
}
