/*
 * Takes one library issue from download through processing to an Issue ready to read, keeping its
 * progress in the issue directory so a later run can resume. startDownload saves the download
 * parameters to library_issue.json; every start or continue call then builds a new
 * IssueLoadContext, and that context's callbacks come back here, while those of any older context
 * are ignored. The persisted downloaded flag becomes true once both download and extraction
 * finish, and finished processing writes issue.json and then the ready marker.
 * startPreparingForPresentation reads issue.json off the main thread, after which
 * intentForReadingActivity registers the prepared issue and builds the reader intent.
 */
package fi.selbenix.maggio.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.AtomicFile;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.IssueLoadContext;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle;
import fi.selbenix.maggio.reader.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An issue in the library: its download, processing and preparation for reading, with the state
 * kept in the issue's directory so that an interrupted load can be continued later.
 * <p>
 * Directory layout: download/Archive.tar, the extracted issue in issue/, the preplaced ads in ads/,
 * metadata.xml, partial_issue.json (the issue as parsed from the metadata), issue.json (the
 * processed issue), library_issue.json (the download parameters and state) and the marker
 * readyToBePreparedForPresentation once processing has finished.
 */
public class LibraryIssue implements IssueLoadContext.Listener {

    /**
     * LibraryIssue calls these only for its current load context and only while a delegate is set.
     */
    public interface LoadDelegate {
        void libraryIssueStartedDownload(LibraryIssue libraryIssue);

        void libraryIssueResumedDownload(LibraryIssue libraryIssue);

        void libraryIssueDownloadProgressed(LibraryIssue libraryIssue, long downloadedBytes, long expectedBytes);

        void libraryIssueFinishedProcessing(LibraryIssue libraryIssue);

        void libraryIssueLoadFailed(LibraryIssue libraryIssue, @Nullable Exception exception);

        /**
         * Asked separately for the archive (metadata false) and the metadata (true); a
         * RuntimeException thrown here ends in libraryIssueLoadFailed instead of propagating.
         */
        DataProcessor dataProcessorForLibraryIssue(LibraryIssue libraryIssue, boolean metadata);

        void libraryIssueDownloadCompleted(LibraryIssue libraryIssue);

        void libraryIssueReadyForPresentationPreparation(LibraryIssue libraryIssue);
    }

    /**
     * Both callbacks are posted to the main thread.
     */
    public interface PreparationListener {
        void onLibraryIssuePrepared(LibraryIssue libraryIssue);

        void onLibraryIssuePreparationFailed(LibraryIssue libraryIssue, Exception e);
    }

    /**
     * Progress of the current load.
     */
    public class LoadState {
        /**
         * -1 means no progress has been seen since the last reset; the first report after it sets
         * the starting point.
         */
        private long mSpeedStartTime = -1;
        private long mSpeedStartBytes;
        private long mLastBytes;
        private long mLastTime;

        /**
         * Bytes per second since the download (re)started; 0 before any progress.
         */
        public double getCurrentDownloadSpeed() {
            // The second test also prevents a division by zero when every report so far came in
            // the same millisecond.
            if (mSpeedStartTime < 0 || mLastTime <= mSpeedStartTime) {
                return 0;
            }
            // Example: start at 1,000 bytes at 10,000 ms, last at 501,000 bytes at 12,000 ms gives
            // 500,000 / 2.0 = 250,000 bytes per second.
            return (mLastBytes - mSpeedStartBytes) / ((mLastTime - mSpeedStartTime) / 1000.0);
        }

        public boolean isDoneDownloading() {
            // mDownloaded is persisted across runs, while mDownloadComplete covers the current
            // load before extraction has finished too.
            return mDownloaded || mDownloadComplete;
        }

        void reset() {
            // Clearing the start time is enough, because the next progress report overwrites the
            // other three fields.
            mSpeedStartTime = -1;
        }

        void progressed(long downloadedBytes) {
            // Negative counts neither start the measurement nor move its end point.
            if (downloadedBytes < 0) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            if (mSpeedStartTime < 0) {
                mSpeedStartTime = now;
                mSpeedStartBytes = downloadedBytes;
            }
            mLastBytes = downloadedBytes;
            mLastTime = now;
        }
    }

    /**
     * Name of the empty file whose existence means processing finished; the state queries test for
     * it.
     */
    static final String MARKER_READY_TO_BE_PREPARED = "readyToBePreparedForPresentation";

    private final Maggio mMaggio;
    private final String mIssueID;
    private final File mDirectory;
    /**
     * Carries background preparation results back to the main thread.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final LoadState mLoadState = new LoadState();

    // Download parameters and state, stored in library_issue.json
    private URL mArchiveURL;
    private URL mMetadataURL;
    private int mArchiveVersion;
    private int mMetadataVersion;
    private String mVariantName;
    /**
     * Passed to the load context as the processing flag of both the archive and the metadata.
     */
    private boolean mNeedsProcessing;
    /**
     * Persisted, and true only once the archive is both downloaded and extracted (see
     * checkDownloaded).
     */
    private boolean mDownloaded;

    private LoadDelegate mLoadDelegate;
    private IssueLoadContext mLoadContext;
    private IssueRenderingLifecycle mRenderingLifecycle;
    /**
     * True from createLoadContext until the current context succeeds, is cancelled or fails; while
     * true, every is...able query is false.
     */
    private boolean mLoading;
    /**
     * This and the next three fields are per-load and cleared by createLoadContext.
     */
    private boolean mDownloadComplete;
    private boolean mExtracted;
    private boolean mNotifiedDownloadComplete;
    /**
     * The exception from a delegate that could not give a data processor; reported in place of the
     * context's own error.
     */
    private Exception mDataProcessorError;
    /**
     * Kept so that an issue prepared later gets the same factor.
     */
    private float mCustomMaximumZoomFactor;
    /**
     * Volatile because the background preparation path and main-thread code both reach it;
     * deleteData clears it.
     */
    private volatile Issue mPreparedIssue;

    LibraryIssue(Maggio maggio, String issueID, File directory) {
        mMaggio = maggio;
        mIssueID = issueID;
        mDirectory = directory;
    }

    /**
     * Restores an issue from its directory. A directory without a stored state gives an issue
     * whose download has not started.
     */
    static LibraryIssue load(Maggio maggio, String issueID, File directory) throws IOException, JSONException {
        // Without a state file the URLs stay null, so createLoadContext throws until startDownload
        // runs.
        LibraryIssue libraryIssue = new LibraryIssue(maggio, issueID, directory);
        File stateFile = libraryIssue.stateFile();
        if (stateFile.exists()) {
            // Any missing key other than variantName throws JSONException, and a bad URL throws
            // MalformedURLException (an IOException), so a damaged state file makes this method
            // throw.
            JSONObject state = new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
            libraryIssue.mArchiveURL = new URL(state.getString("archiveURL"));
            libraryIssue.mMetadataURL = new URL(state.getString("metadataURL"));
            libraryIssue.mArchiveVersion = state.getInt("archiveVersion");
            libraryIssue.mMetadataVersion = state.getInt("metadataVersion");
            // saveState stores a null variant name by leaving the key out, and the null fallback
            // restores it as null.
            libraryIssue.mVariantName = state.optString("variantName", null);
            libraryIssue.mNeedsProcessing = state.getBoolean("needsProcessing");
            libraryIssue.mDownloaded = state.getBoolean("downloaded");
        }
        return libraryIssue;
    }

    //region Files

    File getDirectory() {
        return mDirectory;
    }

    private File stateFile() {
        return new File(mDirectory, "library_issue.json");
    }

    private File downloadDirectory() {
        return new File(mDirectory, "download");
    }

    private File extractionDirectory() {
        return new File(mDirectory, "issue");
    }

    private File adsContainerDirectory() {
        return new File(mDirectory, "ads");
    }

    private File metadataXMLFile() {
        return new File(mDirectory, "metadata.xml");
    }

    private File partialIssueJSONFile() {
        return new File(mDirectory, "partial_issue.json");
    }

    private File processedIssueJSONFile() {
        return new File(mDirectory, "issue.json");
    }

    private File readyMarkerFile() {
        return new File(mDirectory, MARKER_READY_TO_BE_PREPARED);
    }

    private static void writeAtomically(File file, byte[] data) throws IOException {
        // AtomicFile only replaces the target on finishWrite, so readers see either the old
        // content or the new, never a partial write.
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = null;
        try {
            out = atomicFile.startWrite();
            out.write(data);
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            IOUtils.failSilently(atomicFile, out);
            throw e;
        }
    }

    private void saveState() {
        // Failures are only logged: the fields in memory stay as set, and the file keeps its
        // previous content or stays absent.
        try {
            JSONObject state = new JSONObject();
            // Both URLs must be set; the callers run after startDownload or load has filled them,
            // which createLoadContext also requires.
            state.put("archiveURL", mArchiveURL.toString());
            state.put("metadataURL", mMetadataURL.toString());
            state.put("archiveVersion", mArchiveVersion);
            state.put("metadataVersion", mMetadataVersion);
            state.put("variantName", mVariantName);
            state.put("needsProcessing", mNeedsProcessing);
            state.put("downloaded", mDownloaded);
            writeAtomically(stateFile(), state.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.error("Saving library issue state failed", e);
        }
    }

    /**
     * Deletes everything this issue stored except the ads container. The directories are renamed
     * first, so a new download into the same directory can start at once.
     */
    void deleteData() {
        // Removing the state file makes isDownloadStartable true again; delete results are
        // ignored, so files that never existed are fine.
        for (File file : new File[]{stateFile(), metadataXMLFile(), partialIssueJSONFile(), processedIssueJSONFile(), readyMarkerFile()}) {
            file.delete();
        }
        for (final File directory : new File[]{downloadDirectory(), extractionDirectory()}) {
            if (!directory.exists()) {
                continue;
            }
            // For example issue.deleted.<random UUID>; the random part keeps repeated deletions
            // from colliding.
            final File trash = new File(mDirectory, directory.getName() + ".deleted." + UUID.randomUUID());
            // If the rename fails, the directory is deleted where it is, still in the background.
            final File toDelete = directory.renameTo(trash) ? trash : directory;
            // Recursive deletion runs on the file-system executor, so large trees do not block the
            // caller.
            mMaggio.getFileSystemExecutor().execute(() -> deleteRecursively(toDelete));
        }
        // Only in-memory flags are reset; mLoading and any running load context are left alone.
        mDownloaded = false;
        mDownloadComplete = false;
        mExtracted = false;
        mPreparedIssue = null;
    }

    private static void deleteRecursively(File file) {
        // listFiles gives null for a plain file, which ends the recursion; children go first
        // because a non-empty directory cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    //endregion

    //region State

    public LoadState getLoadState() {
        return mLoadState;
    }

    public boolean isLoading() {
        return mLoading;
    }

    public boolean isDownloadStartable() {
        // A state file means startDownload already ran for this directory.
        return !mLoading && !stateFile().exists();
    }

    public boolean isDownloadContinuable() {
        // Started earlier, but the archive is not yet both downloaded and extracted.
        return !mLoading && stateFile().exists() && !mDownloaded;
    }

    public boolean isProcessingContinuable() {
        // Downloaded, but processing has not yet written the ready marker.
        return !mLoading && mDownloaded && !readyMarkerFile().exists();
    }

    public boolean isReadyToBePreparedForPresentation() {
        // False once prepared, so preparation is offered once until deleteData clears the prepared
        // issue.
        return !mLoading && mPreparedIssue == null && readyMarkerFile().exists();
    }

    public boolean isPreparedForPresentation() {
        return mPreparedIssue != null;
    }

    //endregion

    //region Loading

    public void setLoadDelegate(LoadDelegate loadDelegate) {
        mLoadDelegate = loadDelegate;
    }

    public void setCustomMaximumZoomFactor(float customMaximumZoomFactor) {
        mCustomMaximumZoomFactor = customMaximumZoomFactor;
        // Read once into a local so the null check and the call use the same issue.
        Issue issue = mPreparedIssue;
        if (issue != null) {
            issue.setCustomMaximumZoomFactor(customMaximumZoomFactor);
        }
    }

    public void startDownload(URL archiveURL, URL metadataURL, int archiveVersion, int metadataVersion, String variantName, boolean needsProcessing) {
        // The load fields have no locking; this entry point and the two continue methods assert
        // the main thread.
        Assertions.assertMainThread();
        mArchiveURL = archiveURL;
        mMetadataURL = metadataURL;
        mArchiveVersion = archiveVersion;
        mMetadataVersion = metadataVersion;
        mVariantName = variantName;
        mNeedsProcessing = needsProcessing;
        // A restart drops an earlier downloaded flag before the new state is saved.
        mDownloaded = false;
        // A directory that cannot be created is only logged; the file writes that follow then
        // fail.
        if (!mDirectory.exists() && !mDirectory.mkdirs()) {
            Log.warn("Could not create directory: " + mDirectory);
        }
        // Saving before the load starts means an interrupted first download is later reported as
        // continuable.
        saveState();
        createLoadContext().startDownload();
    }

    public void continueDownload() {
        Assertions.assertMainThread();
        // Uses the parameters from startDownload or load; without them createLoadContext throws
        // IllegalStateException.
        createLoadContext().continueDownload();
    }

    public void continueProcessing() {
        Assertions.assertMainThread();
        createLoadContext().continueProcessing();
    }

    public void cancel() {
        // The outcome arrives through issueLoadContextLoadCancelled, which clears mLoading and the
        // context.
        if (mLoadContext != null) {
            mLoadContext.cancel();
        }
    }

    private IssueLoadContext createLoadContext() {
        if (mArchiveURL == null || mMetadataURL == null) {
            throw new IllegalStateException("The download of issue " + mIssueID + " has not been started");
        }
        // The lifecycle is created at most once per LibraryIssue and shared by every later load
        // context; IssueRenderingLifecycle.create may give null.
        if (mRenderingLifecycle == null) {
            // Only when the native renderer is present.
            mRenderingLifecycle = IssueRenderingLifecycle.create(mIssueID);
            if (mRenderingLifecycle != null) {
                mMaggio.getRuleEngine().addRenderingLifecycleListener(mRenderingLifecycle);
            }
        }
        mLoadContext = new IssueLoadContext(mMaggio.getRuleEngine(),
                mMaggio.getAdManager(),
                mIssueID,
                mArchiveURL, -1, mArchiveVersion, mNeedsProcessing,
                mMetadataURL, -1, mMetadataVersion, mNeedsProcessing,
                metadataXMLFile(),
                partialIssueJSONFile(),
                downloadDirectory(),
                extractionDirectory(),
                adsContainerDirectory(),
                mMaggio.getUrlDownloadQueue(),
                mMaggio.getFileSystemExecutor(),
                mRenderingLifecycle);
        // Replacing mLoadContext makes isCurrent false for the previous context, so its remaining
        // callbacks are dropped.
        mLoadContext.setListener(this);
        mLoading = true;
        // Per-load flags start fresh here, while mDownloaded keeps its persisted value.
        mDownloadComplete = false;
        mExtracted = false;
        mNotifiedDownloadComplete = false;
        mDataProcessorError = null;
        mLoadState.reset();
        return mLoadContext;
    }

    private void checkDownloaded() {
        // Needs both the download and the extraction of the current load; the state is saved only
        // when the flag first becomes true.
        if (mDownloadComplete && mExtracted && !mDownloaded) {
            mDownloaded = true;
            saveState();
        }
    }

    private boolean isCurrent(IssueLoadContext issueLoadContext) {
        // Identity comparison; once a load succeeds, is cancelled or fails, mLoadContext is null
        // and no context matches.
        return issueLoadContext == mLoadContext;
    }

    @Override
    public void issueLoadContextIssueReadyToBeOpened(@NonNull IssueLoadContext issueLoadContext, @NonNull Issue issue) {
        Log.debug("Issue " + mIssueID + " can be opened");
    }

    @Override
    public void issueLoadContextFinishedExtracting(@NonNull IssueLoadContext issueLoadContext) {
        if (!isCurrent(issueLoadContext)) {
            return;
        }
        mExtracted = true;
        checkDownloaded();
    }

    @Override
    public void issueLoadContextMetadataDownloaded(@NonNull IssueLoadContext issueLoadContext) {
    }

    @Override
    public void issueLoadContextFinishedProcessing(@NonNull IssueLoadContext issueLoadContext, @NonNull Issue issue, @Nullable byte[] metadataXML, boolean isCanceled) {
        if (!isCurrent(issueLoadContext)) {
            return;
        }
        try {
            // issue.json is written before the marker, so whenever the marker exists the processed
            // issue exists too.
            writeAtomically(processedIssueJSONFile(), issue.jsonRepresentation().toString().getBytes(StandardCharsets.UTF_8));
            if (!readyMarkerFile().exists() && !readyMarkerFile().createNewFile()) {
                throw new IOException("Couldn't create " + readyMarkerFile());
            }
        } catch (IOException | JSONException e) {
            Log.error("Saving processed issue failed", e);
            // On failure neither the marker nor the delegate call happens, so
            // isProcessingContinuable stays true.
            return;
        }
        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueFinishedProcessing(this);
        }
    }

    /**
     * A delegate that cannot give a processor (it throws, for example when keys are missing) fails
     * the load through a processor that fails.
     */
    @Override
    public DataProcessor issueLoadContextDataProcessor(@NonNull IssueLoadContext issueLoadContext, boolean isMetadata) {
        // With no delegate the context gets no processor at all.
        if (mLoadDelegate == null) {
            return null;
        }
        try {
            return mLoadDelegate.dataProcessorForLibraryIssue(this, isMetadata);
        } catch (RuntimeException e) {
            Log.error("No data processor for issue " + mIssueID, e);
            mDataProcessorError = e;
            // A processor that returns null for all input; the saved exception replaces the
            // context's error in issueLoadContextLoadFailed.
            return new DataProcessor() {
                @Override
                public byte[] process(byte[] data, int offset, int length, int[] outProcessedOffsetAndLength) {
                    return null;
                }

                @Override
                public byte[] processFinal() {
                    return null;
                }
            };
        }
    }

    @Override
    public void issueLoadContextProgressedDownload(@NonNull IssueLoadContext issueLoadContext, long totalBytesDownloaded, long totalBytesExpected) {
        if (!isCurrent(issueLoadContext)) {
            return;
        }
        // Updates the speed measurement before the delegate is told, so a delegate reading
        // getLoadState sees this report.
        mLoadState.progressed(totalBytesDownloaded);
        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueDownloadProgressed(this, totalBytesDownloaded, totalBytesExpected);
        }
    }

    @Override
    public void issueLoadContextProgressedProcessing(@NonNull IssueLoadContext issueLoadContext, float progress) {
    }

    @Override
    public void issueLoadContextLoadSucceeded(@NonNull IssueLoadContext issueLoadContext) {
        if (!isCurrent(issueLoadContext)) {
            return;
        }
        mLoading = false;
        // Clearing the context turns any late callbacks from it into no-ops and ends isLoading.
        mLoadContext = null;
        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueReadyForPresentationPreparation(this);
        }
    }

    @Override
    public void issueLoadContextLoadCancelled(@NonNull IssueLoadContext issueLoadContext) {
        if (!isCurrent(issueLoadContext)) {
            return;
        }
        mLoading = false;
        mLoadContext = null;
    }

    @Override
    public void issueLoadContextLoadFailed(@NonNull IssueLoadContext issueLoadContext, @Nullable Exception error) {
        if (!isCurrent(issueLoadContext)) {
            return;
        }
        mLoading = false;
        mLoadContext = null;
        if (mLoadDelegate != null) {
            // Refused metadata comes without an exception, and the downloader takes a failure
            // without one for a cancel: the delegate always gets one.
            Exception failure = mDataProcessorError != null ? mDataProcessorError : error;
            mLoadDelegate.libraryIssueLoadFailed(this, failure != null ? failure : new Exception("Loading issue " + mIssueID + " failed"));
        }
    }

    @Override
    public void issueLoadContextStartedDownload(@NonNull IssueLoadContext issueLoadContext) {
        if (isCurrent(issueLoadContext) && mLoadDelegate != null) {
            mLoadDelegate.libraryIssueStartedDownload(this);
        }
    }

    @Override
    public void issueLoadContextResumedDownload(@NonNull IssueLoadContext issueLoadContext) {
        if (isCurrent(issueLoadContext) && mLoadDelegate != null) {
            mLoadDelegate.libraryIssueResumedDownload(this);
        }
    }

    @Override
    public void issueLoadContextReceivedResponse(@NonNull IssueLoadContext issueLoadContext, boolean resuming, long existingByteCount) {
    }

    @Override
    public void issueLoadContextReceivedRequiredArchiveDownloadSize(@NonNull IssueLoadContext issueLoadContext, long contentLength) {
    }

    /**
     * Passed on once per load, although the context may report it more than once.
     */
    @Override
    public void issueLoadContextDownloadComplete(@NonNull IssueLoadContext issueLoadContext) {
        if (!isCurrent(issueLoadContext)) {
            return;
        }
        mDownloadComplete = true;
        checkDownloaded();
        // mDownloadComplete and checkDownloaded run on every report; only the delegate call is
        // limited to once per load.
        if (!mNotifiedDownloadComplete) {
            mNotifiedDownloadComplete = true;
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueDownloadCompleted(this);
            }
        }
    }

    //endregion

    //region Presentation

    /**
     * Loads the processed issue in the background; the listener is called on the main thread.
     */
    public void startPreparingForPresentation(final PreparationListener listener) {
        // Reading and parsing issue.json happen on the file-system executor, off the caller's
        // thread.
        mMaggio.getFileSystemExecutor().execute(() -> {
            try {
                String json = new String(Files.readAllBytes(processedIssueJSONFile().toPath()), StandardCharsets.UTF_8);
                final Issue issue = new Issue(new JSONObject(json));
                issue.setIssueBasePath(extractionDirectory());
                issue.setAdsContainerPath(adsContainerDirectory());
                // Applies a zoom factor set before preparation; later changes reach the issue
                // through setCustomMaximumZoomFactor.
                issue.setCustomMaximumZoomFactor(mCustomMaximumZoomFactor);
                mMainThreadHandler.post(() -> {
                    // Set on the main thread before the listener runs, so the listener already
                    // sees isPreparedForPresentation as true.
                    mPreparedIssue = issue;
                    listener.onLibraryIssuePrepared(this);
                });
            } catch (final Exception e) {
                Log.error("Preparing issue " + mIssueID + " failed", e);
                // Any failure, such as a missing issue.json or invalid JSON, reaches the listener,
                // and mPreparedIssue stays unchanged.
                mMainThreadHandler.post(() -> listener.onLibraryIssuePreparationFailed(this, e));
            }
        });
    }

    /**
     * Registers the prepared issue for presentation and returns the intent that opens it in the
     * reader.
     */
    public Intent intentForReadingActivity(Context context, AnalyticsListener analyticsListener) {
        Issue issue = mPreparedIssue;
        if (issue == null) {
            throw new IllegalStateException("Issue " + mIssueID + " is not prepared for presentation");
        }
        if (mMaggio.isDisablePreplacedAds()) {
            // The ads are placed in slots instead (the DYNAMIC placement mode).
            for (Article article : issue.getArticles()) {
                // Edits the prepared Issue itself, so the removed ad pages stay gone for later
                // intents too.
                article.getPages().removeIf(page -> page.getAdID() != null);
            }
            issue.setArticles(issue.getArticles());
        }
        // A new identifier on each call, so every reading activity finds its own view model under
        // it.
        String identifier = UUID.randomUUID().toString();
        IssueViewModel issueViewModel = new IssueViewModel(issue);
        issueViewModel.addSlotAds(mMaggio.getAdManager());
        mMaggio.addPresentationInfo(identifier, issueViewModel, analyticsListener);
        // The activity receives only the identifier and the crossword flag; the view model itself
        // stays registered with Maggio.
        return new Intent(context, IssueReadingActivity.class)
                .putExtra("MaggioReaderIssuePresentationIdentifier", identifier)
                .putExtra(IssueReadingActivity.ENABLE_CROSSWORDS, mMaggio.isEnableCrosswords());
    }

    //endregion

    @Override
    public String toString() {
        return "LibraryIssue{ issueID=" + mIssueID + ", directory=" + mDirectory + ", loading=" + mLoading
                + ", downloaded=" + mDownloaded + ", prepared=" + (mPreparedIssue != null) + " }";
    }
}
