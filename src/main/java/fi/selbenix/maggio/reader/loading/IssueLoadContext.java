/*
 * Downloads, unpacks and processes one issue, and reports progress and the result to a single
 * Listener. The archive download (IssueDownload) writes Archive.tar. When its first bytes arrive,
 * an ArchiveExtractor starts reading the growing file and passes each extracted path to an
 * IssueProcessor. The processor begins only once the metadata download has been checked against
 * the expected versions and saved to disk. Shared completion flags are set on the main thread, and
 * checkNotifyingIssueReadyToBeOpened, checkNotifyingDownloadComplete and checkDidSucceed re-test
 * them after each step. startDownload, continueDownload and continueProcessing each require
 * State.INITIALIZED, and failure, cancellation or success returns the context to that state.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.util.AtomicFile;

/**
 * Most state changes happen on the main thread. Worker results are posted through
 * mMainThreadHandler, and many callbacks assert the main thread, so fields are read and written
 * without locks.
 */
public class IssueLoadContext {

    /**
     * Told downloadBegan and downloadDidEnd with the issue ID, and handed to the IssueProcessor.
     */
    private RuleEngine mRuleEngine;
    /**
     * Only handed on to the IssueProcessor.
     */
    private AdManager mAdManager;

    //region State
    public enum State {
        INVALID,
        /**
         * Set by the constructor and by clearState. It is the only state from which startDownload,
         * continueDownload and continueProcessing may be called, and cancel does nothing in it.
         */
        INITIALIZED,
        /**
         * Set when startOrContinueDownload launches the archive download; isDownloading reports
         * true only for this state.
         */
        DOWNLOADING,
        /**
         * Set when the archive download succeeds, or directly by continueProcessing.
         */
        PROCESSING,
        /**
         * Set when the processor succeeds. cancel ignores this state, and an existing file
         * finishing processing does not start extraction again.
         */
        PROCESSED
    }

    /**
     * Starts as INITIALIZED. clearState writes INITIALIZED back even after PROCESSED, so a
     * finished load can be started again.
     */
    private State mState;

    /**
     * Receives every outward notification. The field is used without null checks, so setListener
     * must be called before any start method.
     */
    public interface Listener {
        void  issueLoadContextIssueReadyToBeOpened(@NonNull IssueLoadContext issueLoadContext, @NonNull Issue issue);
        void  issueLoadContextFinishedExtracting(@NonNull IssueLoadContext issueLoadContext);
        void  issueLoadContextMetadataDownloaded(@NonNull IssueLoadContext issueLoadContext);
        /**
         * Called when processing succeeds, passing the processor's cached CSS XML data and its
         * cache-hit flag as the last two arguments.
         */
        void  issueLoadContextFinishedProcessing(@NonNull IssueLoadContext issueLoadContext,
                                                 @NonNull Issue issue, @Nullable byte[] metadataXML, boolean isCanceled);
        /**
         * Asked with isMetadata false by startExtraction when the archive needs processing, where
         * a null return throws IllegalStateException. Asked with true by the metadata download
         * when the metadata needs processing.
         */
        DataProcessor issueLoadContextDataProcessor(@NonNull IssueLoadContext issueLoadContext, boolean isMetadata);
        /**
         * Both values are -1 while early progress is being hidden; otherwise they are byte counts
         * measured from the progress baseline.
         */
        void issueLoadContextProgressedDownload(@NonNull IssueLoadContext issueLoadContext, long totalBytesDownloaded, long totalBytesExpected);
        void issueLoadContextProgressedProcessing(@NonNull IssueLoadContext issueLoadContext, float progress);
        void issueLoadContextLoadSucceeded(@NonNull IssueLoadContext issueLoadContext);
        void issueLoadContextLoadCancelled(@NonNull IssueLoadContext issueLoadContext);
        void issueLoadContextLoadFailed(@NonNull IssueLoadContext issueLoadContext, @Nullable Exception error);
        void issueLoadContextStartedDownload(@NonNull IssueLoadContext issueLoadContext);
        void issueLoadContextResumedDownload(@NonNull IssueLoadContext issueLoadContext);
        /**
         * existingByteCount is also kept as mBytesDownloadedBeforeResume for the progress
         * baseline.
         */
        void issueLoadContextReceivedResponse(@NonNull IssueLoadContext issueLoadContext, boolean resuming, long existingByteCount);
        void issueLoadContextReceivedRequiredArchiveDownloadSize(@NonNull IssueLoadContext issueLoadContext, long contentLength);
        /**
         * Fired from checkNotifyingDownloadComplete once ads, archive and metadata are all flagged
         * as downloaded.
         */
        void issueLoadContextDownloadComplete(@NonNull IssueLoadContext issueLoadContext);
    }

    /**
     * Set by setListener and never replaced internally.
     */
    private Listener mListener;

    //endregion

    //region Cancellation

    private boolean mCancelled;

    //endregion

    //region Config

    private String mIssueID;
    private URL mArchiveURL;
    /**
     * -1 means the size is not known yet. Later content-length reports fill it in, and the
     * extractor uses it to know how much of the growing file to read.
     */
    private long mArchiveDownloadSize;
    private int mArchiveVersion;
    /**
     * When true, extraction runs the archive through a DataProcessor obtained from the listener.
     */
    private boolean mArchiveDataNeedsProcessing;
    /**
     * Fetched by startMetadataDownload whenever the metadata is not yet flagged as downloaded.
     */
    private URL mMetadataURL;
    private long mMetadataDownloadSize;
    private int mMetadataVersion;
    /**
     * Created by the constructor if missing; Archive.tar is placed here.
     */
    private File mDownloadDestinationDirectory;
    /**
     * Target of extraction. It also becomes the issue base path and is given to the
     * IssueProcessor.
     */
    private File mExtractionDirectory;
    private boolean mMetadataNeedsProcessing;
    /**
     * The raw metadata bytes are written here atomically once the versions match; a failed write
     * is only logged.
     */
    private File mMetadataXMLPath;
    /**
     * The issue's JSON form is written here atomically, and the same path is given to the
     * IssueProcessor. A failed write fails the whole load.
     */
    private File mPartialIssueJSONPath;
    /**
     * Created by the constructor if missing. It is set as the ads path on the metadata issue and
     * given to the IssueProcessor.
     */
    private File mAdsContainerDir;

    //endregion

    //region Run Context

    private IUrlDownloadQueue mUrlDownloadQueue;
    /**
     * Runs the metadata file writes and is handed to IssueDownload.
     */
    private Executor mFileSystemExecutor;
    private Executor mInternalExecutor;
    /**
     * A single thread, so metadata work items run one at a time in submission order.
     */
    private Executor mBackgroundExecutor;
    /**
     * Bound to the main looper, so posted runnables always run on the main thread whichever thread
     * posts them.
     */
    private Handler mMainThreadHandler;
    /**
     * Set by the processor's ready and success callbacks. While non-null,
     * checkStartingIssueProcessor will not start processing, and it is one of the conditions for
     * the ready-to-open notification.
     */
    private Issue mProcessedIssue;
    /**
     * The checked metadata issue, with base and ads paths pointing at this context's directories.
     */
    private Issue mMetadataIssue;
    private CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;

    //endregion

    //region Asynchronous Tasks

    private IssueDownload mIssueDownload;
    /**
     * Replaced by each startExtraction. Extractor callbacks compare against this field, so events
     * from an older or cleared extractor are dropped.
     */
    private ArchiveExtractor mArchiveExtractor;
    /**
     * Created by startProcessing and set back to null when processing succeeds or clearState runs.
     * checkDidSucceed requires it to be null.
     */
    private IssueProcessor mIssueProcessor;
    /**
     * Non-null only while the metadata fetch and save are in flight; a null value is one of the
     * conditions in checkDidSucceed.
     */
    private MetadataDownload mMetadataDownload;

    //endregion

    //region Helpers

    private File mDownloadDestinationFile;
    /**
     * Fetched at most once per load, and cleared by clearState.
     */
    private DataProcessor mPackageDataProcessor;
    /**
     * Latest cumulative count reported by the archive download.
     */
    private long mArchiveBytesDownloaded;
    private long mAdBytesDownloaded;
    private long mAdBytesExpected;
    /**
     * Sums of archive and ad counts, with negative parts treated as 0; recomputed by
     * updateDownloadBytes before each progress report.
     */
    private long mTotalBytesDownloaded;
    private long mTotalBytesExpected;
    /**
     * The flags below drive the check methods; every start method resets or presets them before
     * work begins.
     */
    private boolean mMetadataDownloaded;
    private boolean mAdsDownloaded;
    private boolean mArchiveDownloaded;
    private boolean mPackageExtracted;
    private boolean mIssueProcessed;
    /**
     * Makes sure the ready-to-open notification is posted at most once per start.
     */
    private boolean mHasNotifiedOfIssueReadyToBeOpened;
    /**
     * Latest fraction from the processor, forwarded unchanged to the listener.
     */
    private float mProcessingProgress;
    /**
     * Subtracted from both counts in notifyDownloadProgressed; that method recomputes it only
     * while it is negative.
     */
    private long mByteCountAtStartOfTellingRealProgress;
    /**
     * elapsedRealtime of the first archive response; 0 until a response arrives. Early byte
     * progress is hidden for 1500 ms after it.
     */
    private long mFirstDownloadResponseTime;
    /**
     * Byte count that was already on disk according to the latest download response.
     */
    private long mBytesDownloadedBeforeResume;
    //endregion

    public IssueLoadContext(@NonNull RuleEngine ruleEngine,
                            @NonNull AdManager adManager,
                            @NonNull String issueID,
                            @NonNull URL archiveURL, long archiveDownloadSize, int archiveVersion, boolean archiveDataNeedsProcessing,
                            @NonNull URL metadataURL, long metadataDownloadSize, int metadataVersion, boolean metadataDataNeedsProcessing,
                            @NonNull File metadataXMLPath,
                            @NonNull File partialIssueJSONPath,
                            @NonNull File downloadDestinationDirectory,
                            @NonNull File extractionDirectory,
                            @NonNull File adsContainerDirectory,
                            @NonNull IUrlDownloadQueue urlDownloadQueue,
                            @NonNull Executor fileSystemExecutor,
                            @Nullable CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener) {
        // Only stores arguments and creates helpers; no download starts until a start method is
        // called.
        mRuleEngine = ruleEngine;
        mAdManager = adManager;

        // Config
        mIssueID = issueID;
        mArchiveURL = archiveURL;
        mArchiveDownloadSize = archiveDownloadSize;
        mArchiveVersion = archiveVersion;
        mArchiveDataNeedsProcessing = archiveDataNeedsProcessing;
        mMetadataURL = metadataURL;
        mMetadataDownloadSize = metadataDownloadSize;
        mMetadataVersion = metadataVersion;
        mMetadataNeedsProcessing = metadataDataNeedsProcessing;
        mMetadataXMLPath = metadataXMLPath;
        mPartialIssueJSONPath = partialIssueJSONPath;
        mDownloadDestinationDirectory = downloadDestinationDirectory;
        mExtractionDirectory = extractionDirectory;
        mAdsContainerDir = adsContainerDirectory;

        // Context
        mUrlDownloadQueue = urlDownloadQueue;
        mFileSystemExecutor = fileSystemExecutor;

        // State
        mState = State.INITIALIZED;
        // These are only used to run processing tasks in background thread.
        mBackgroundExecutor = Executors.newSingleThreadExecutor();
        // A separate single-thread executor, not shared with mBackgroundExecutor.
        mInternalExecutor = Executors.newSingleThreadExecutor();

        // Looked up explicitly, so the handler targets the main thread even when the constructor
        // runs elsewhere.
        mMainThreadHandler = new Handler(Looper.getMainLooper());


        // Make sure both the ads container directory and the download directory exist
        if (!mAdsContainerDir.exists() && !mAdsContainerDir.mkdirs()) {
            // Throwing here means no context is ever built without its target directories.
            throw new IllegalStateException("unable to create ads container directory: " + mAdsContainerDir);
        }
        if (!mDownloadDestinationDirectory.exists() && !mDownloadDestinationDirectory.mkdirs()) {
            throw new IllegalStateException("unable to create download directory: " + mDownloadDestinationDirectory);
        }

        // May be null; it is only handed on to the IssueProcessor.
        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
    }

    /**
     * May be called from worker threads, such as the metadata save on the file-system executor.
     * Off the main thread, the failure is posted so that failedWithErrorInternal always runs on
     * the main looper.
     */
    private void failedWithError(@Nullable final Exception error) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    failedWithErrorInternal(error);
                }
            });
        } else {
            failedWithErrorInternal(error);
        }
    }

    /**
     * Does nothing after cancel, so failures caused by cancellation are not reported. Otherwise it
     * stops the archive download, cancels all tasks through clearState (which returns the state to
     * INITIALIZED so the load can be restarted), and only then tells the listener.
     */
    private void failedWithErrorInternal(@Nullable Exception error) {
        Assertions.assertMainThread();
        if (mCancelled) {
            return;
        }
        Log.error("Download for issue failed with error '" + (error != null ? error.getMessage() : "") + "'");
        if (mIssueDownload != null) {
            mIssueDownload.cancel();
        }
        clearState();
        mListener.issueLoadContextLoadFailed(this, error);
    }

    /**
     * Called with true from the byte and ad progress callbacks, and with false from the completion
     * callbacks. Only the true calls can be hidden. Example: with a 52,428,800-byte archive, no ad
     * bytes, a response 2 s ago and 307,200 bytes received, 30,720,000 / 52,428,800 = 0 is under 1
     * %, so -1/-1 is sent. At 614,400 bytes the ratio reaches 1 and real counts go out.
     */
    private void notifyDownloadProgressed(boolean byteCountIsDownloadRealProgress) {
        if (mCancelled) {
            return;
        }
        updateDownloadBytes();
        // Also true while the size is still the -1 meaning unknown.
        boolean archiveSizeHasntBeenReceivedYet = getExpectedArchiveDownloadSize() <= 0;
        boolean hasAdBytes = getAdBytesDownloaded() > 0;

        // 1,048,576 bytes; once this many archive bytes arrive, progress is never hidden.
        boolean lessThan1MB = mArchiveBytesDownloaded < 1l * 1024 * 1024;
        // Integer division, so any ratio below 1 % rounds to 0. An unknown total (-1) also counts
        // as below 1 %.
        boolean lessThan1Percent = mTotalBytesExpected <= 0 || (mArchiveDownloadSize > 0
                && ((mArchiveBytesDownloaded*100 / mArchiveDownloadSize) < 1) // where %
        );
        // If no response has been recorded, the field is 0, so the difference is the time since
        // boot and this is normally false.
        boolean receivedResponseRecently = SystemClock.elapsedRealtime() - mFirstDownloadResponseTime < 1500;

        boolean ignoreThisProgress =
                // ignore total bytes expected until it's other than 0. also ignore if we have just started downloading
                // and total bytes expected might include Ads being prepended
                byteCountIsDownloadRealProgress
                && lessThan1MB
                && (archiveSizeHasntBeenReceivedYet || receivedResponseRecently || (!hasAdBytes && lessThan1Percent));

        long progressTotalBytesDownloaded;
        long progressTotalBytesExpected;

        if (!ignoreThisProgress) {
            // Track the initial mBytesDownloadedBeforeResume, in case it changes after starting download.
            if (mByteCountAtStartOfTellingRealProgress < 0) {
                if (byteCountIsDownloadRealProgress) {
                    mByteCountAtStartOfTellingRealProgress = mTotalBytesDownloaded - mBytesDownloadedBeforeResume;
                    if (mByteCountAtStartOfTellingRealProgress < 0) {
                        Log.error("Invalid byteCountAtStartOfTellingRealProgress " + mByteCountAtStartOfTellingRealProgress +
                                ". totalBytesDownloaded " + mTotalBytesDownloaded + ", bytesDownloadedBeforeResume " + mBytesDownloadedBeforeResume + ".");
                        // Clamped so the baseline never makes the reported download count exceed
                        // the total.
                        mByteCountAtStartOfTellingRealProgress = 0;
                    }
                } else {
                    mByteCountAtStartOfTellingRealProgress = mBytesDownloadedBeforeResume;
                }
                // Example: expected 1000 and baseline 1000 would leave an expected count of 0. The
                // baseline becomes 999, so the listener sees 1 byte expected.
                if (mByteCountAtStartOfTellingRealProgress == mTotalBytesExpected
                        && mTotalBytesExpected > 0) {
                    // Keep the expected byte count above zero
                    mByteCountAtStartOfTellingRealProgress = mTotalBytesExpected - 1;
                }
            }

            // Example: baseline 200, total 700 of 1200 gives 500 of 1000. An unknown total is
            // reported as -1.
            progressTotalBytesDownloaded = mTotalBytesDownloaded - mByteCountAtStartOfTellingRealProgress;
            progressTotalBytesExpected = mTotalBytesExpected > 0 ?
                    mTotalBytesExpected - mByteCountAtStartOfTellingRealProgress : -1;
        }
        else {
            // don't show any progress
            progressTotalBytesDownloaded = -1;
            progressTotalBytesExpected = -1;
        }

        // Sent even when both values are -1, so the listener can show no progress yet.
        mListener.issueLoadContextProgressedDownload(this, progressTotalBytesDownloaded, progressTotalBytesExpected);
    }

    private void notifyProcessingProgressed() {
        mListener.issueLoadContextProgressedProcessing(this, mProcessingProgress);
    }

    /**
     * Called after the metadata save, the archive download and the ad download each finish, so
     * whichever finishes last triggers the notification.
     */
    private void checkNotifyingDownloadComplete() {
        if (mAdsDownloaded && mArchiveDownloaded && mMetadataDownloaded) {
            mListener.issueLoadContextDownloadComplete(this);
        }
    }

    /**
     * The issue can be opened before processing fully ends. This needs a processed issue (partial
     * or final), a downloaded and extracted archive, metadata and ads.
     */
    private void checkNotifyingIssueReadyToBeOpened() {
        if (!mArchiveDownloaded
                || !mMetadataDownloaded
                || mProcessedIssue == null
                || !mAdsDownloaded
                || !mPackageExtracted
                || mHasNotifiedOfIssueReadyToBeOpened) {
            return;
        }

        // Set before posting, so later calls from other callbacks post nothing more.
        mHasNotifiedOfIssueReadyToBeOpened = true;

        // Captured now because clearState may null mProcessedIssue before the posted runnable
        // runs.
        final Issue issue = mProcessedIssue;
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // A cancel that lands between posting and running suppresses the notification.
                if (mCancelled){
                    return;
                }
                mListener.issueLoadContextIssueReadyToBeOpened(IssueLoadContext.this, issue);
            }
        });
    }

    /**
     * Succeeds only when every flag is set and the download, metadata and processor tasks have all
     * been cleared. It is re-checked after archive success, ad finish and processor success, so
     * whichever comes last completes the load. clearState runs first, leaving the state
     * INITIALIZED.
     */
    private void checkDidSucceed() {
        if (mArchiveDownloaded
            && mMetadataDownloaded
            && mAdsDownloaded
            && mPackageExtracted
            && mIssueProcessed
            && mIssueDownload == null
            && mMetadataDownload == null
            && mIssueProcessor == null) {
            clearState();
            Log.info("Load succeeded.");
            mListener.issueLoadContextLoadSucceeded(this);
        }
    }

    /**
     * Called from extractor callbacks, the metadata save and continueProcessing, so it runs
     * several times; hasBegunProcessing keeps beginProcessing from being called twice.
     */
    private void checkStartingIssueProcessor() {
        // Processing begins once the metadata is downloaded (the processor reads the issue saved
        // from it), no issue has been processed yet and the current issue processor exists and
        // has not started processing
        if (!mMetadataDownloaded ||
             mProcessedIssue != null || (mIssueProcessor == null || mIssueProcessor.hasBegunProcessing())) {
            Boolean processing = mIssueProcessor != null ? mIssueProcessor.hasBegunProcessing() : false;
            Log.verbose("mIssueProcessor already processing, not starting, processing: %s ", processing);
            return;
        }

        if (mIssueProcessor != null) {
            mIssueProcessor.beginProcessing();
        }
    }

    /**
     * Runs on the main thread when the first archive bytes arrive or when an existing file has
     * been processed. The processor is created first so that extracted files always have a
     * receiver.
     */
    private void startExtraction() {
        Log.debug("startExtraction, mArchiveExtractor: " +mArchiveExtractor);
        Assertions.assertMainThread();
        // Asked only once per load, because clearState is the only place that resets it.
        if (mArchiveDataNeedsProcessing && mPackageDataProcessor == null) {
            mPackageDataProcessor = mListener.issueLoadContextDataProcessor(this, false);

            if (mPackageDataProcessor == null) {
                throw new IllegalStateException("issueLoadContextDataProcessor returned null");
            }
        }

        // Builds a new IssueProcessor. It will not begin processing until the metadata is saved;
        // checkStartingIssueProcessor decides that.
        startProcessing();

        mArchiveExtractor = new ArchiveExtractor();
        // Set the source file size, so we can safely start background extraction if partially downloaded
        // (mDownloadDestinationFile is getting written by IssueDownload while we are processing it)
        if (mArchiveDownloadSize > 0) {
            // Without a known size, the extractor waits for setSourceFileSize from the
            // content-length or success callbacks.
            mArchiveExtractor.setSourceFileSize(mArchiveDownloadSize);
        }
        // Each callback first checks that the reporting extractor is still the current one. After
        // clearState the field is null, so late events from a cancelled extractor are ignored.
        mArchiveExtractor.setListener(new ArchiveExtractor.Listener() {
                                       @Override
                                       public void onExtractedFile(ArchiveExtractor archiveExtractor, String relativeFilePath) {
                                           Log.debug("onExtractedFile, relativeFilePath: " + relativeFilePath);
                                           if (mArchiveExtractor != archiveExtractor) {
                                               Log.error("not our extractor, not adding file: " + relativeFilePath);
                                               return;
                                           }
                                           Assertions.assertMainThread();
                                           // Start issue processor if it hasn't started yet.
                                           checkStartingIssueProcessor();
                                           // This should be already created above
                                           if (mIssueProcessor != null) {
                                               // Files extracted before the metadata arrives are
                                               // still handed to the processor; only
                                               // beginProcessing waits for the metadata.
                                               mIssueProcessor.addedFileWithRelativePath(relativeFilePath);
                                           }
                                       }

                                       @Override
                                       public void onExtractionFailed(ArchiveExtractor archiveExtractor, Exception error) {
                                           Log.warn("Extraction failed");
                                           if (mArchiveExtractor != archiveExtractor) {
                                               return;
                                           }
                                           Assertions.assertMainThread();
                                           // Routed through failedWithError, which also posts to
                                           // the main thread if needed.
                                           failedWithError(error);
                                       }

                                       @Override
                                       public void onExtractionSucceeded(ArchiveExtractor archiveExtractor) {
                                           Log.debug("onExtractionSucceeded");
                                           if (mArchiveExtractor != archiveExtractor) {
                                               return;
                                           }
                                           Assertions.assertMainThread();
                                           // Set before the checks below, because both the
                                           // ready-to-open check and checkDidSucceed depend on it.
                                           mPackageExtracted = true;
                                           checkStartingIssueProcessor();
                                           if (mIssueProcessor != null) {
                                               // Tells the processor no more files will arrive, so
                                               // it can finish once processing has begun.
                                               mIssueProcessor.allFilesAdded();
                                           }
                                           checkNotifyingIssueReadyToBeOpened();
                                           mListener.issueLoadContextFinishedExtracting(IssueLoadContext.this);
                                       }
                                   }
        );
        // Reads a file that IssueDownload may still be writing. noteBytesAreReadableFromSourceFile
        // calls move it forward as more bytes arrive.
        mArchiveExtractor.startExtracting(mDownloadDestinationFile,
                mExtractionDirectory, mPackageDataProcessor);
    }

    /**
     * The download runs on the background executor. On success the issue is checked, serialized,
     * written to disk and only then flagged on the main thread, so processing never starts before
     * the JSON file exists.
     */
    private void startMetadataDownload() {
        mMetadataDownload = new MetadataDownload(mUrlDownloadQueue, mBackgroundExecutor);
        mMetadataDownload.setListener(new MetadataDownload.Listener() {
            @Override
            public void metadataDownloadDidFailWithError(@NonNull MetadataDownload metadataDownload, @Nullable Exception error) {
                Log.error("Metadata download failed.", error);
                // Cleared before failedWithError, so clearState does not cancel a download that
                // has already ended.
                mMetadataDownload = null;

                failedWithError(error);
            }

            @Override
            public void metadataDownloadDidStart(@NonNull MetadataDownload metadataDownload) {

            }

            @Override
            public void metadataDownloadProgressed(@NonNull MetadataDownload metadataDownload, long totalBytesDownloaded, long totalBytesExpected) {

            }

            @Override
            public void metadataDownloadDidSucceed(@NonNull MetadataDownload metadataDownload, @NonNull final byte[] xmlData, @NonNull final Issue issue) {
                // Both versions must equal the ones given to the constructor. Otherwise the load
                // fails and nothing is written.
                if (issue.getMetadataVersion() != mMetadataVersion ||
                    issue.getPackageVersion() != mArchiveVersion) {
                    Log.error("Metadata and/or archive versions don't match: " +
                              "given " + mMetadataVersion + "/" + mArchiveVersion + ", " +
                              "got from issue " + issue.getMetadataVersion() + "/" + issue.getPackageVersion());
                    failedWithError(new Exception("Metadata and/or archive versions don't match"));
                    return;
                }
                // Save to file.
                mBackgroundExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        // Each hop rechecks mCancelled, so a cancel stops the chain at the next
                        // step.
                        if (mCancelled) {
                            return;
                        }

                        // Force our issue ID to be our ID.
                        issue.setID(mIssueID);

                        final JSONObject jsonObj;
                        try {
                            // Serialization failure fails the load, because the processor has no
                            // issue to read without the JSON.
                            jsonObj = issue.jsonRepresentation();
                        } catch (JSONException e) {
                            Log.error("Serializing issue JSON", e);
                            failedWithError(new Exception(e));
                            return;
                        }
                        // Converted on the background thread; only the string crosses to the
                        // file-system executor.
                        final String jsonStr = jsonObj.toString();

                        // Disk writes go to the file-system executor shared with IssueDownload.
                        mFileSystemExecutor.execute(new Runnable() {
                            @Override
                            public void run () {
                                if (mCancelled) {
                                    return;
                                }

                                // AtomicFile replaces the target only on finishWrite, so readers
                                // never see a half-written file. A failed XML write is only logged
                                // and the load continues.
                                AtomicFile atomicFile = new AtomicFile(mMetadataXMLPath);
                                FileOutputStream out = null;
                                try {
                                    out = atomicFile.startWrite();
                                    out.write(xmlData);
                                    atomicFile.finishWrite(out);
                                } catch (IOException e) {
                                    IOUtils.failSilently(atomicFile, out);
                                    Log.error("Error writing metadata XML to path '" + mMetadataXMLPath + "'", e);
                                }

                                // Also write the JSON intermediate representation
                                atomicFile = new AtomicFile(mPartialIssueJSONPath);
                                // Unlike the XML write, a failure here fails the load, since the
                                // processor is built with this path.
                                try {
                                    out = atomicFile.startWrite();
                                    // Uses the platform default charset.
                                    out.write(jsonStr.getBytes());
                                    atomicFile.finishWrite(out);
                                } catch (IOException e) {
                                    Log.error("Error writing partial issue JSON to path '" + mPartialIssueJSONPath + "'", e);
                                    IOUtils.failSilently(atomicFile, out);
                                    failedWithError(new Exception(e));
                                    return;
                                }

                                // The shared fields are updated back on the main thread, where all
                                // the check methods run.
                                mMainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mCancelled) {
                                            return;
                                        }

                                        // Nulled and flagged before the checks, because
                                        // checkDidSucceed requires a null metadata task and the
                                        // others require the flag.
                                        mMetadataDownload = null;
                                        mMetadataDownloaded = true;
                                        mMetadataIssue = issue;
                                        // Points the issue at this context's extraction and ads
                                        // directories.
                                        mMetadataIssue.setIssueBasePath(getExtractionDirectory());
                                        mMetadataIssue.setAdsContainerPath(mAdsContainerDir);

                                        mListener.issueLoadContextMetadataDownloaded(IssueLoadContext.this);
                                        checkStartingIssueProcessor();
                                        checkNotifyingIssueReadyToBeOpened();
                                        checkNotifyingDownloadComplete();
                                    }
                                });
                            }
                        });
                    }
                });
            }

            @Override
            public DataProcessor metadataDownloadDataProcessor(@NonNull MetadataDownload metadataDownload) {
                // Returning null means the metadata bytes are used unprocessed.
                if (mMetadataNeedsProcessing) {
                    return mListener.issueLoadContextDataProcessor(IssueLoadContext.this, true);
                } else {
                    return null;
                }
            }
        });

        // The size argument is the value given to the constructor.
        mMetadataDownload.startDownload(mMetadataURL, mMetadataDownloadSize);
    }

    /**
     * Every callback from the processor lands here. Its success clears mIssueProcessor and then
     * re-checks overall success.
     */
    private void startProcessing() {
        mIssueProcessor = new IssueProcessor(mAdManager, mPartialIssueJSONPath,
            getExtractionDirectory(), mAdsContainerDir, mRuleEngine, mCommonBitmapManagerInfoLoadListener);

        mIssueProcessor.setListener(new IssueProcessor.Listener() {
            @Override
            public void onIssueProcessorFailure(IssueProcessor issueProcessor, Exception e) {
                Log.error("IssueProcessor.Listener onIssueProcessorFailure", e);
                // just cancel archive processing in case it continues in background.
                try {
                    // In the continueProcessing path no extractor exists, so the Throwable catch
                    // also keeps that case from stopping the failure report.
                    mArchiveExtractor.cancel();
                } catch (Throwable t) {
                    Log.warn("error while cancelling ArchiveExtractor", t);
                }
                failedWithError(e);
            }

            @Override
            public void onIssueReadyToBeOpened(IssueProcessor issueProcessor, Issue processedIssue) {
                Log.info("IssueProcessor.Listener onIssueReadyToBeOpened");
                // Can arrive before processing finishes, allowing the issue to open early.
                mProcessedIssue = processedIssue;
                checkNotifyingIssueReadyToBeOpened();
            }

            @Override
            public void onIssueProcessorSuccess(IssueProcessor issueProcessor, Issue issue, byte[] cachedCssXmlData, boolean cacheCssHit) {
                Log.info("onIssueProcessorSuccess");
                // The order matters: the task is nulled before checkDidSucceed, which requires a
                // null processor.
                mState = State.PROCESSED;
                mIssueProcessed = true;
                mProcessedIssue = issue;
                checkNotifyingIssueReadyToBeOpened();
                mListener.issueLoadContextFinishedProcessing(IssueLoadContext.this, issue, cachedCssXmlData, cacheCssHit);
                // Pairs with the downloadBegan call made in startOrContinueDownload or
                // continueProcessing.
                mRuleEngine.downloadDidEnd(mIssueID);
                mIssueProcessor = null;
                checkDidSucceed();
            }

            @Override
            public void onIssueProcessorProcessingProgress(IssueProcessor issueProcessor, float progress) {
                Log.debug("IssueProcessor.Listener onIssueProcessorProcessingProgress " + (int)(progress*100) + "%");
                mProcessingProgress = progress;
                notifyProcessingProgressed();
            }

            @Override
            public void onIssueProcessorAdDownloadProgress(IssueProcessor issueProcessor, long bytesDownloaded, long bytesExpected) {
                // Ad counts join the archive counts in the combined progress totals.
                mAdBytesDownloaded = bytesDownloaded;
                mAdBytesExpected = bytesExpected;

                notifyDownloadProgressed(true);
            }

            @Override
            public void onIssueProcessorAdDownloadFinish(IssueProcessor issueProcessor) {
                Log.info("IssueProcessor.Listener AdDownloadFinish");
                // set it to the real max
                mAdBytesDownloaded = mAdBytesExpected;

                // The ads flag is set only here, so success always waits for this callback.
                mAdsDownloaded = true;
                // Passes false, so this final report is never hidden.
                notifyDownloadProgressed(false);

                checkNotifyingDownloadComplete();
                checkNotifyingIssueReadyToBeOpened();
                checkDidSucceed();
            }
        });
    }

    /**
     * Cancels and forgets every running task and resets the state to INITIALIZED. It leaves the
     * completion flags and mCancelled as they are; the start methods reset those.
     */
    private void clearState() {
        mState = State.INITIALIZED;
        mProcessedIssue = null;
        mPackageDataProcessor = null;
        if (mMetadataDownload != null) {
            mMetadataDownload.cancel();
            mMetadataDownload = null;
        }
        if (mIssueDownload != null) {
            mIssueDownload.cancel();
            mIssueDownload = null;
        }
        if (mArchiveExtractor != null) {
            mArchiveExtractor.cancel();
            mArchiveExtractor = null;
        }
        if (mIssueProcessor != null) {
            mIssueProcessor.cancel();
            mIssueProcessor = null;
        }
    }

    /**
     * Precondition: no task may exist, or IllegalStateException is thrown. When continuing, an
     * existing partial file is processed before more bytes are fetched.
     */
    private void startOrContinueDownload(final boolean continuePreviousDownload) {
        if (mArchiveExtractor != null || mIssueDownload != null || mIssueProcessor != null || mMetadataDownload != null) {
            throw new IllegalStateException("Internal object exists");
        }

        // Paired with downloadDidEnd when the processor succeeds.
        mRuleEngine.downloadBegan(mIssueID);

        mArchiveDownloaded = false;
        // Metadata that is already downloaded is not downloaded again
        if (!mMetadataDownloaded) {
            startMetadataDownload();
        }

        // A fixed name, so continuing a download finds the same partial file.
        mDownloadDestinationFile = new File(mDownloadDestinationDirectory, "Archive.tar");

        mIssueDownload = new IssueDownload(mUrlDownloadQueue,
                mFileSystemExecutor,
                mArchiveURL,
                mDownloadDestinationFile,
                mArchiveDownloadSize);

        // Cleared here too, so the callbacks below work even on this path.
        mCancelled = false;

        mIssueDownload.setListener(new IssueDownload.Listener() {
               @Override
               public void issueDownloadDidFailWithError(IssueDownload download, Exception e) {
                   Log.warn("issueDownloadDidFail", e);

                   Assertions.assertMainThread();

                   if (mCancelled) {
                       return;
                   }
                   // Cleared before failing, so failedWithErrorInternal does not cancel it again.
                   mIssueDownload = null;

                   failedWithError(e);
               }

               @Override
               public void issueDownloadReceivedResponse(IssueDownload download, boolean isResumedDownload, long existingByteCount) {
                    Log.verbose("issue download received response, resumed: %s", isResumedDownload, existingByteCount);
                    Assertions.assertMainThread();

                    if (mCancelled) {
                        return;
                    }
                    // Must be set before listener.issueLoadContextReceivedResponse
                    if (mFirstDownloadResponseTime <= 0) {
                        // Only the first response in the context's lifetime sets this; later
                        // resumed responses keep the original time.
                        mFirstDownloadResponseTime = SystemClock.elapsedRealtime();
                    }
                    // Updated on every response and used as the progress baseline for non-real
                    // progress.
                    mBytesDownloadedBeforeResume = existingByteCount;
                   mListener.issueLoadContextReceivedResponse(IssueLoadContext.this, isResumedDownload, existingByteCount);
               }

               @Override
               public void issueDownloadReceivedRequiredContentLength(IssueDownload download, long contentLength) {
                    Log.debug("required content length received: %d", contentLength);
                   Assertions.assertMainThread();
                   if (mCancelled) {
                       return;
                   }
                    // The archive size was not given up front
                    if (mArchiveDownloadSize == -1) {
                        // A size given up front is kept even if the server reports a different
                        // length.
                        mArchiveDownloadSize = contentLength;
                    }

                    // The extractor may already exist if bytes arrived before this callback.
                    if (mArchiveDownloadSize > 0 && mArchiveExtractor != null) {
                        mArchiveExtractor.setSourceFileSize(mArchiveDownloadSize);
                    }

                   mListener.issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext.this, mArchiveDownloadSize);
               }

               @Override
               public void issueDownloadDidStart(IssueDownload startedDownload) {
                   Assertions.assertMainThread();
                   if (mCancelled) {
                       return;
                   }

                   // Chooses the listener event from the flag passed by startDownload or
                   // continueDownload.
                   if (continuePreviousDownload) {
                       mListener.issueLoadContextResumedDownload(IssueLoadContext.this);
                   } else {
                       mListener.issueLoadContextStartedDownload(IssueLoadContext.this);
                   }
               }

               @Override
               public void issueDownloadDidSucceed(IssueDownload download) {
                   Log.info("Download succeed for URL %s", mArchiveURL);

                   Assertions.assertMainThread();

                   if (mCancelled) {
                       return;
                   }

                   // The task is cleared so checkDidSucceed can pass.
                   mArchiveDownloaded = true;
                   mIssueDownload = null;
                   mState = State.PROCESSING;

                   // Example: if 999 bytes arrived but 1000 were expected, the load fails. Zero
                   // bytes fails even when no size was known, and also sends an error report.
                   long downloadedFileSize = download.getTotalDownloadedLength();
                   if (downloadedFileSize > 0 && mArchiveDownloadSize > 0 && downloadedFileSize != mArchiveDownloadSize) {
                       String err = "Downloaded archive size doesn't match expected size: " + "" + downloadedFileSize + " != " + mArchiveDownloadSize + ".";
                       Log.error(err);
                       issueDownloadDidFailWithError(download, new Exception(err));
                       return;
                   } else if (downloadedFileSize <= 0) {
                       String err = "Download archive size <= 0: " + "" + downloadedFileSize;
                       Log.error(err);
                       issueDownloadDidFailWithError(download, new Exception(err));
                       RichieErrorReporting.INSTANCE.sendErrorReport(err);
                       return;
                   }

                   // The final length lets the extractor read through the end of the file.
                   mArchiveExtractor.setSourceFileSize(downloadedFileSize);
                   mArchiveExtractor.noteBytesAreReadableFromSourceFile(); // extract the data that is already there

                   // Rechecked now that the archive flag is set; the listener sees complete
                   // progress after this.
                   checkNotifyingIssueReadyToBeOpened();
                   notifyDownloadProgressed(false);

                   checkNotifyingDownloadComplete();
                   checkDidSucceed();
               }

               @Override
               public void issueDownloadBytesReceived(IssueDownload download, long totalBytesReceived, long expectedContentLength) {
                   Log.debug("issueDownloadBytesReceived, totalReceived %d, expectedContentLength %d", totalBytesReceived, expectedContentLength);

                   Assertions.assertMainThread();

                   if (mCancelled) {
                       return;
                   }

                   // Only fills an unknown size, so a size given up front wins.
                   if (expectedContentLength > 0 && getExpectedArchiveDownloadSize() <= 0) {
                       mArchiveDownloadSize = expectedContentLength;

                   }
                   mArchiveBytesDownloaded = totalBytesReceived;

                   notifyDownloadProgressed(true);

                   // The first batch of bytes creates the extractor and the processor. Later
                   // batches only tell the extractor that more of the file can be read.
                   if (mArchiveExtractor == null) {
                       startExtraction();
                   } else {
                       /*
                        * ArchiveExtractor does extract the files after some
                        * bytes of continuously growing file are read
                        * Automatically
                        */
                       mArchiveExtractor.noteBytesAreReadableFromSourceFile();
                   }
               }

               @Override
               public void issueDownloadDidProcessExistingFile(IssueDownload download) {
                   Assertions.assertMainThread();
                   // Skipped after processing is complete or after a cancel. Otherwise extraction
                   // starts on the existing bytes and the download resumes.
                   if (!mCancelled && mState != State.PROCESSED) {
                       startExtraction();
                       mIssueDownload.continueDownload();
                   }
               }
           }

        );

        mState = State.DOWNLOADING;
        if (!continuePreviousDownload) {
            // A fresh download; an existing Archive.tar is not read first.
            mIssueDownload.startDownload();
        } else {
            if(!mIssueDownload.startProcessingExistingFile()) {
                // When processing the existing file cannot start, the download resumes straight
                // away without that callback.
                mIssueDownload.continueDownload();
            }
        }
    }

    /**
     * Negative or unknown parts count as 0. Example: a 52,428,800-byte archive with ads expected
     * -1 gives 52,428,800. If both sizes are unknown the total is -1.
     */
    private void updateDownloadBytes() {
        long adjustedArchiveDownloadSize = mArchiveDownloadSize > 0 ? mArchiveDownloadSize : 0;
        long adjustedAdBytesExpected = mAdBytesExpected > 0 ? mAdBytesExpected : 0;
        long adjustedExpected = adjustedArchiveDownloadSize + adjustedAdBytesExpected;
        mTotalBytesExpected = adjustedExpected > 0 ? adjustedExpected : -1;

        long adjustedArchiveBytesDownloaded = mArchiveBytesDownloaded > 0 ? mArchiveBytesDownloaded : 0;
        long adjustedAdBytesDownloading = mAdBytesDownloaded > 0 ? mAdBytesDownloaded : 0;
        mTotalBytesDownloaded = adjustedArchiveBytesDownloaded + adjustedAdBytesDownloading;
    }

    /** Public interface **/

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Resets every completion flag this method handles and starts a fresh download, which fetches
     * the metadata again.
     */
    public void startDownload() {
        Assertions.assertTrue(mState == State.INITIALIZED);
        mMetadataDownloaded = false;
        mAdsDownloaded = false;
        mArchiveDownloaded = false;
        mCancelled = false;
        mPackageExtracted = false;
        mHasNotifiedOfIssueReadyToBeOpened = false;

        startOrContinueDownload(false);
    }

    /**
     * Because mMetadataDownloaded is cleared, metadata is fetched again, and mAdsDownloaded keeps
     * its earlier value. The partial Archive.tar is processed and then resumed.
     */
    public void continueDownload() {
        Assertions.assertTrue(mState == State.INITIALIZED);

        // still have to false these, so that listener post download methods
        // will work right
        mCancelled = false;
        mMetadataDownloaded = false;
        mArchiveDownloaded = false;
        mPackageExtracted = false;
        mHasNotifiedOfIssueReadyToBeOpened = false;

        startOrContinueDownload(true);
    }

    /**
     * Assumes the archive is already extracted and the metadata already saved, so those flags are
     * preset. Ads are not preset, so success still waits for the processor's ad-finish callback.
     */
    public void continueProcessing() {
        Assertions.assertTrue(mState == State.INITIALIZED);

        mCancelled = false;
        mArchiveDownloaded = true;
        mPackageExtracted = true;
        mMetadataDownloaded = true;
        mHasNotifiedOfIssueReadyToBeOpened = false;

        mRuleEngine.downloadBegan(mIssueID);

        mState = State.PROCESSING;
        startProcessing();
        // Tells the processor that the file list is complete before processing begins.
        mIssueProcessor.allFilesAdded();
        // Begins processing right away, because the metadata flag is set and no processed issue
        // exists.
        checkStartingIssueProcessor();
    }

    /**
     * Does nothing when no load is running. mCancelled is set before clearState, so callbacks from
     * the cancelled tasks are ignored, and the listener is told last.
     */
    public void cancel() {
        if (mState == State.PROCESSED || mState == State.INITIALIZED) {
           return;
        }
        mCancelled = true;
        clearState();
        mListener.issueLoadContextLoadCancelled(this);
    }

    public boolean isDownloading() {
        return mState == State.DOWNLOADING;
    }

    public long getAdBytesDownloaded() {
        return mAdBytesDownloaded;
    }

    /**
     * get -1 if  not received yet or content length from header is not set
     */
    public long getExpectedArchiveDownloadSize() {
        // May also be the size passed to the constructor, or the length adopted from the download.
        return mArchiveDownloadSize;
    }

    public File getExtractionDirectory() {
        return mExtractionDirectory;
    }

    public String getIssueID() {
        return mIssueID;
    }

    /**
     * Stays true after cancel until the next start method clears it.
     */
    public boolean isCancelled() {
        return mCancelled;
    }
}
