/*
 * Takes one downloaded issue from its parsed metadata to ready-to-read. Loading the JSON runs on a
 * single background thread, and results are posted to the main thread. onIssueLoaded gathers every
 * page orientation, marks those whose files are already on disk and starts loading ads; file
 * notices then arrive through addedFileWithRelativePath and allFilesAdded. Each orientation whose
 * files all exist is marked processed and gets a RuleEngine thumbnail operation. These operations
 * are counted, so that onIssueReadyToBeOpened follows once the required ones are done and
 * onIssueProcessorSuccess once ads and every operation are done. fail and cancel stop further
 * results.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.AdInfo;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Spread;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.rendering.Operation;
import fi.selbenix.maggio.reader.rendering.PageOrientationProcessOperation;
import fi.selbenix.maggio.reader.rendering.RuleEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Turns a downloaded issue into one ready to read. It loads the issue from the partial issue JSON
 * written after the metadata download, marks each page orientation's large image processed once
 * its files are extracted, renders the page thumbnails through the RuleEngine
 * (PageOrientationProcessOperation) and loads the issue's preplaced ads. Listener calls arrive on
 * the main thread.
 */
public class IssueProcessor {
    /**
     * onIssueReadyToBeOpened comes at most once, before success. Progress is finished thumbnail
     * operations over scheduled ones, and success always passes null and false for the CSS
     * arguments.
     */
    public interface Listener {
        void onIssueProcessorFailure(IssueProcessor issueProcessor, Exception e);

        void onIssueReadyToBeOpened(IssueProcessor issueProcessor, Issue processedIssue);

        void onIssueProcessorSuccess(IssueProcessor issueProcessor, Issue issue, byte[] cachedCssXmlData, boolean cacheCssHit);

        void onIssueProcessorProcessingProgress(IssueProcessor issueProcessor, float progress);

        void onIssueProcessorAdDownloadProgress(IssueProcessor issueProcessor, long bytesDownloaded, long bytesExpected);

        void onIssueProcessorAdDownloadFinish(IssueProcessor issueProcessor);
    }

    private final AdManager mAdManager;
    private final File mPartialIssueJSONPath;
    private final File mExtractionDirectory;
    private final File mAdsContainerDirectory;
    private final RuleEngine mRuleEngine;
    private final CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Single thread used only to load the issue; it is shut down on cancel, failure and success.
     */
    private final ExecutorService mBackgroundExecutor = Executors.newSingleThreadExecutor();

    private Listener mListener;
    private boolean mBegunProcessing;
    /**
     * Once set, posted callbacks, ad events and file notices return early; it is never cleared.
     */
    private boolean mCancelled;
    /**
     * Set by success or failure; afterwards operation results and further outcomes are ignored.
     */
    private boolean mFinished;
    /**
     * Can be set before the issue is loaded; onIssueLoaded then runs the missing-files check
     * itself.
     */
    private boolean mAllFilesAdded;
    /**
     * Set just before fail posts its failure, so a checkFinished in the same main-thread turn
     * cannot report ready in the gap before the posted failure runs.
     */
    private boolean mFailurePending;

    // Main-thread state once the issue is loaded
    private Issue mIssue;
    /**
     * Every non-null portrait and landscape orientation of the issue's pages. It is filled once in
     * onIssueLoaded and scanned for each added file.
     */
    private final List<PageOrientation> mPageOrientations = new ArrayList<>();
    /**
     * Orientations already marked processed, so checkLargeImage acts at most once per orientation.
     */
    private final Set<PageOrientation> mLargeImagesReady = new HashSet<>();
    /**
     * mOperationsScheduled and mOperationsFinished count all thumbnail operations, for the
     * progress figure and the final success test. mRequiredOperationsPending counts only those
     * whose isRequired was true and gates onIssueReadyToBeOpened.
     */
    private int mOperationsScheduled;
    private int mOperationsFinished;
    private int mRequiredOperationsPending;
    private boolean mNotifiedReadyToBeOpened;

    // Ads
    private final Map<String, Long> mAdBytesDownloaded = new HashMap<>();
    /**
     * Identifiers still waiting for load or failure. mAdBytesDownloaded keeps the latest byte
     * count per identifier, summed for progress.
     */
    private final Set<String> mPendingAds = new HashSet<>();
    /**
     * Sum of byteSize over the issue's ads, the denominator of ad progress.
     */
    private long mAdBytesExpected;
    private boolean mAdsFinished;
    private AdManager.PersistentListener mAdListener;

    public IssueProcessor(AdManager adManager, File partialIssueJSONPath, File extractionDirectory, File adsContainerDirectory,
                          RuleEngine ruleEngine, CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener) {
        mAdManager = adManager;
        mPartialIssueJSONPath = partialIssueJSONPath;
        mExtractionDirectory = extractionDirectory;
        mAdsContainerDirectory = adsContainerDirectory;
        mRuleEngine = ruleEngine;
        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public boolean hasBegunProcessing() {
        return mBegunProcessing;
    }

    public void beginProcessing() {
        if (mBegunProcessing) {
            return;
        }
        mBegunProcessing = true;
        mBackgroundExecutor.execute(() -> {
            final Issue issue;
            try {
                // Checked first, so a missing file fails with its path in the message.
                if (!mPartialIssueJSONPath.exists()) {
                    throw new FileNotFoundException(mPartialIssueJSONPath.getAbsolutePath());
                }
                String json = new String(Files.readAllBytes(mPartialIssueJSONPath.toPath()), StandardCharsets.UTF_8);
                issue = new Issue(new JSONObject(json));
                issue.setIssueBasePath(mExtractionDirectory);
                issue.setAdsContainerPath(mAdsContainerDirectory);
                createMissingThumbnails(issue);
            } catch (Exception e) {
                Log.error("Loading partial issue failed", e);
                // Any exception, JSON parse errors included, is wrapped with the JSON path and
                // reaches the listener through fail on the main thread.
                fail(new Exception("Loading partial issue from '" + mPartialIssueJSONPath + "' failed", e));
                return;
            }
            mMainThreadHandler.post(() -> onIssueLoaded(issue));
        });
    }

    /**
     * Adds the thumbnail list of each page orientation that the metadata gave none: one image per
     * size the page is drawn at, written under thumbnails/ in the issue directory.
     */
    private static void createMissingThumbnails(Issue issue) {
        for (Spread spread : issue.getSpreads()) {
            for (Page page : spread.getPages()) {
                for (Orientation orientation : new Orientation[]{Orientation.PORTRAIT, Orientation.LANDSCAPE}) {
                    PageOrientation pageOrientation = page.getPageOrientation(orientation);
                    // A list that is present, even an empty one, is kept, so only orientations the
                    // metadata left without thumbnails are filled.
                    if (pageOrientation == null || pageOrientation.getThumbnails() != null) {
                        continue;
                    }
                    ArrayList<Size> sizes = spread.allImageSizes(page, orientation);
                    ArrayList<Thumbnail> thumbnails = new ArrayList<>();
                    // A null sizes list gives an empty thumbnail list. Names are built from the
                    // page's index in the issue, orientation.toInt() and the size index: page 4 at
                    // size index 2 gives thumbnails/4_<orientation>_2.jpg.
                    for (int i = 0; sizes != null && i < sizes.size(); i++) {
                        PageFileReference fileReference = new PageFileReference();
                        fileReference.setFilePath("thumbnails/" + page.getIndexInIssue() + "_" + orientation.toInt() + "_" + i + ".jpg");
                        fileReference.setType(PageFileReference.PageFileReferenceType.JPEG);
                        Thumbnail thumbnail = new Thumbnail();
                        thumbnail.setFileReference(fileReference);
                        thumbnail.setSize(sizes.get(i));
                        thumbnails.add(thumbnail);
                    }
                    pageOrientation.setThumbnails(thumbnails);
                }
            }
        }
    }

    private void onIssueLoaded(Issue issue) {
        // A cancel before loading finished drops the loaded issue, and nothing is reported.
        if (mCancelled) {
            return;
        }
        mIssue = issue;
        for (Page page : issue.getPages()) {
            for (Orientation orientation : new Orientation[]{Orientation.PORTRAIT, Orientation.LANDSCAPE}) {
                PageOrientation pageOrientation = page.getPageOrientation(orientation);
                if (pageOrientation != null) {
                    mPageOrientations.add(pageOrientation);
                }
            }
        }

        if (mCommonBitmapManagerInfoLoadListener != null) {
            // Runs synchronously before processingBegan and before any thumbnail operation is
            // added to the rule engine.
            mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(issue);
        }
        mRuleEngine.processingBegan(issue.getID());

        // Files extracted before the issue was loaded, or in an earlier run, are already on disk.
        for (PageOrientation pageOrientation : mPageOrientations) {
            checkLargeImage(pageOrientation);
        }
        // Started before the finish check; with no ads, finishAds only posts the step that sets
        // mAdsFinished, so success still waits for it.
        startLoadingAds();
        // allFilesAdded may have come while the JSON was loading; its check was skipped then
        // because mIssue was null.
        if (mAllFilesAdded) {
            checkAllFilesPresent();
        }
        // With all files present and no required operations, this can report ready immediately.
        checkFinished();
    }

    public void addedFileWithRelativePath(String relativePath) {
        // Notices before loading are dropped without loss, because onIssueLoaded rechecks every
        // orientation against the disk.
        if (mIssue == null || mCancelled) {
            return;
        }
        for (PageOrientation pageOrientation : mPageOrientations) {
            // The path must equal the stored reference path exactly. A file shared by several
            // orientations rechecks each of them, and an MDF orientation is marked only when the
            // last of its files has arrived.
            if (requiredFiles(pageOrientation).contains(relativePath)) {
                checkLargeImage(pageOrientation);
            }
        }
    }

    public void allFilesAdded() {
        // Recorded even before the issue is loaded, so onIssueLoaded can run the checks later.
        mAllFilesAdded = true;
        if (mIssue == null || mCancelled) {
            return;
        }
        checkAllFilesPresent();
        checkFinished();
    }

    public void cancel() {
        // Runnables already posted still run but return at their mCancelled checks. Operations
        // already given to the rule engine are not withdrawn here.
        mCancelled = true;
        removeAdListener();
        mBackgroundExecutor.shutdown();
    }

    /**
     * The files a page orientation is drawn from: the image, or the MDF trio. Ad pages without an
     * image of their own have none.
     */
    private static List<String> requiredFiles(PageOrientation pageOrientation) {
        List<String> files = new ArrayList<>();
        PageFileReference reference = pageOrientation.getPageFileReference();
        // An empty list means checkLargeImage never marks the orientation and checkAllFilesPresent
        // does not count it as missing.
        if (reference == null) {
            return files;
        }
        if (reference.getType() == PageFileReference.PageFileReferenceType.MDF) {
            // Null MDF parts are skipped, so an MDF reference with two paths needs only those two.
            for (String path : new String[]{reference.getMdfPath(), reference.getBitmapStorePath(), reference.getTextStorePath()}) {
                if (path != null) {
                    files.add(path);
                }
            }
        } else if (reference.getFilePath() != null) {
            files.add(reference.getFilePath());
        }
        return files;
    }

    /**
     * Marks the orientation's large image processed once all its files exist, and then renders its
     * thumbnails. Ad pages get their thumbnails from the ad once ads are loaded.
     */
    private void checkLargeImage(PageOrientation pageOrientation) {
        if (mLargeImagesReady.contains(pageOrientation)) {
            return;
        }
        List<String> files = requiredFiles(pageOrientation);
        if (files.isEmpty()) {
            return;
        }
        for (String file : files) {
            if (!new File(mExtractionDirectory, file).exists()) {
                return;
            }
        }
        // Marked before scheduling, so a repeated notice for the same file cannot schedule a
        // second operation.
        mLargeImagesReady.add(pageOrientation);
        pageOrientation.setLargeImageProcessed(true);
        // Ad pages are marked here, but their thumbnails are scheduled in finishAds, and only if
        // their ad loaded.
        if (!pageOrientation.getPage().isAdPage()) {
            scheduleThumbnails(pageOrientation);
        }
    }

    private void scheduleThumbnails(final PageOrientation pageOrientation) {
        // Orientations already marked as having thumbnails are skipped and add nothing to the
        // counters.
        if (pageOrientation.areThumbnailsProcessed()) {
            return;
        }
        final PageOrientationProcessOperation operation = new PageOrientationProcessOperation(pageOrientation);
        // isRequired is read once and captured, so the pending count added here is the one removed
        // in onOperationDone.
        final boolean required = operation.isRequired();
        mOperationsScheduled++;
        if (required) {
            mRequiredOperationsPending++;
        }
        operation.setListener(new Operation.Listener() {
            // Both outcomes are posted to the main thread, where the counters are kept.
            @Override
            public void operationDidFinish(Operation finished, Object result) {
                mMainThreadHandler.post(() -> onOperationDone(required, null));
            }

            @Override
            public void operationDidFailWithError(Operation failed, Exception error) {
                mMainThreadHandler.post(() -> onOperationDone(required, error));
            }
        });
        mRuleEngine.addOperation(operation);
    }

    private void onOperationDone(boolean required, Exception error) {
        // Results after a cancel, success or failure are ignored, and the counters stay as they
        // were.
        if (mCancelled || mFinished) {
            return;
        }
        // A failed required operation fails the issue; a failed optional one counts as finished
        // and only costs that thumbnail.
        if (error != null && required) {
            fail(error);
            return;
        }
        mOperationsFinished++;
        if (required) {
            mRequiredOperationsPending--;
        }
        if (mListener != null) {
            // Math.max avoids dividing by zero. With 3 of 8 finished the progress is 0.375, and it
            // can drop when more operations are scheduled later.
            mListener.onIssueProcessorProcessingProgress(this, mOperationsFinished / (float) Math.max(1, mOperationsScheduled));
        }
        checkFinished();
    }

    /**
     * Once every file is extracted, a page that is to be drawn from files it does not have fails
     * the processing.
     */
    private void checkAllFilesPresent() {
        // Example: an MDF orientation whose text store file never arrived is not in
        // mLargeImagesReady, so the whole issue fails with its file list in the message.
        for (PageOrientation pageOrientation : mPageOrientations) {
            if (!requiredFiles(pageOrientation).isEmpty() && !mLargeImagesReady.contains(pageOrientation)) {
                mFailurePending = true;
                fail(new Exception("Files " + requiredFiles(pageOrientation) + " are missing from the issue archive"));
                return;
            }
        }
    }

    private void checkFinished() {
        // Ready needs a loaded issue, every file added, no failure pending and no required
        // thumbnail operation outstanding.
        if (mCancelled || mFinished || mFailurePending || mIssue == null || !mAllFilesAdded || mRequiredOperationsPending > 0) {
            return;
        }
        // Sent once; optional operations and ads may still be running after it.
        if (!mNotifiedReadyToBeOpened) {
            mNotifiedReadyToBeOpened = true;
            mRuleEngine.mandatoryPagesProcessed(mIssue.getID());
            if (mListener != null) {
                mListener.onIssueReadyToBeOpened(this, mIssue);
            }
        }
        // Success also needs the ad step done and every scheduled operation finished, optional
        // ones included. finishAds schedules the ad page thumbnails before setting mAdsFinished,
        // so they are counted here.
        if (mAdsFinished && mOperationsFinished == mOperationsScheduled) {
            mFinished = true;
            mBackgroundExecutor.shutdown();
            if (mListener != null) {
                mListener.onIssueProcessorSuccess(this, mIssue, null, false);
            }
        }
    }

    //region Ads

    private void startLoadingAds() {
        // A copy is taken because the runnable posted below iterates it later.
        final ArrayList<AdInfo> adInfos = new ArrayList<>(mIssue.getAdInfos().values());
        if (adInfos.isEmpty()) {
            finishAds();
            return;
        }
        for (AdInfo adInfo : adInfos) {
            mPendingAds.add(adInfo.getIdentifier());
            // The expected total is known before any download starts. Example: ads of 300 and 700
            // bytes give 1000.
            mAdBytesExpected += adInfo.getByteSize();
        }
        // The manager calls this listener for other loads too, so each callback filters by folder,
        // in adDone or here, and by the cancel flag.
        mAdListener = new AdManager.PersistentListener() {
            @Override
            public void onLoaded(String identifier, File folder) {
                adDone(identifier, folder);
            }

            @Override
            public void onLoadFailed(String identifier, File folder) {
                Log.warn("Loading ad '" + identifier + "' failed");
                adDone(identifier, folder);
            }

            @Override
            public void onDownloadProgress(String identifier, File folder, long totalBytesDownloaded, long totalBytesToDownload) {
                // Progress for another container folder is not this processor's and is ignored.
                if (!mAdsContainerDirectory.equals(folder) || mCancelled) {
                    return;
                }
                mAdBytesDownloaded.put(identifier, totalBytesDownloaded);
                notifyAdProgress();
            }
        };
        // Registered before any loadAd call, so no completion can arrive before there is a
        // listener to hear it.
        mAdManager.addPersistentListener(mAdListener);
        // The ad manager's ad states are read on the main thread.
        mMainThreadHandler.post(() -> {
            for (AdInfo adInfo : adInfos) {
                if (mCancelled) {
                    return;
                }
                // Ads already loaded in this container finish at once, without a download.
                if (mAdManager.hasLoadedAd(adInfo.getIdentifier(), mAdsContainerDirectory)) {
                    adDone(adInfo.getIdentifier(), mAdsContainerDirectory);
                } else {
                    mAdManager.loadAd(adInfo.getIdentifier(), adInfo.getPackageURL(), adInfo.getByteSize(), mAdsContainerDirectory);
                }
            }
        });
    }

    private void notifyAdProgress() {
        long downloaded = 0;
        for (long bytes : mAdBytesDownloaded.values()) {
            downloaded += bytes;
        }
        if (mListener != null) {
            mListener.onIssueProcessorAdDownloadProgress(this, downloaded, mAdBytesExpected);
        }
    }

    private void adDone(String identifier, File folder) {
        // remove returns false for an identifier already done or not among this issue's ads, so a
        // repeated completion counts once.
        if (mCancelled || !mAdsContainerDirectory.equals(folder) || !mPendingAds.remove(identifier)) {
            return;
        }
        AdInfo adInfo = mIssue.getAdInfos().get(identifier);
        // A finished ad, loaded or failed, counts at its full size, so progress reaches the
        // expected total. Example: 300 of 1000 after the first ad above.
        mAdBytesDownloaded.put(identifier, adInfo != null ? adInfo.getByteSize() : 0);
        notifyAdProgress();
        // onLoadFailed also ends up here, so a failed ad never blocks completion; the last ad
        // removes the listener.
        if (mPendingAds.isEmpty()) {
            removeAdListener();
            finishAds();
        }
    }

    private void finishAds() {
        // The download-finished notice is sent even when cancelled or finished, because it comes
        // before the check below.
        if (mListener != null) {
            mListener.onIssueProcessorAdDownloadFinish(this);
        }
        if (mCancelled || mFinished) {
            return;
        }
        // Thumbnails of ad pages come from the loaded ads' placeholders; processing is done only
        // after they are rendered too.
        // The ad manager's ad states are read on the main thread.
        mMainThreadHandler.post(() -> {
            if (mCancelled || mFinished) {
                return;
            }
            for (PageOrientation pageOrientation : mPageOrientations) {
                // Only pages with an ad ID whose ad loaded get a thumbnail operation; pages of
                // failed ads get none.
                if (pageOrientation.getPage().getAdID() != null && pageOrientation.getPage().isAdLoaded()) {
                    scheduleThumbnails(pageOrientation);
                }
            }
            // Set after scheduling, so checkFinished counts these operations and waits for them.
            mAdsFinished = true;
            checkFinished();
        });
    }

    private void removeAdListener() {
        if (mAdListener != null) {
            final AdManager.PersistentListener listener = mAdListener;
            mAdListener = null;
            // The removal happens on the main thread, directly when already there or else by
            // posting, like the registration made from onIssueLoaded.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                mAdManager.removePersistentListener(listener);
            } else {
                mMainThreadHandler.post(() -> mAdManager.removePersistentListener(listener));
            }
        }
    }

    //endregion

    private void fail(final Exception e) {
        // Posted, so failures from the background load and from operations reach the listener on
        // the main thread. The checks inside let only the first failure through, and none after
        // success or cancel.
        mMainThreadHandler.post(() -> {
            if (mCancelled || mFinished) {
                return;
            }
            mFinished = true;
            removeAdListener();
            mBackgroundExecutor.shutdown();
            if (mListener != null) {
                mListener.onIssueProcessorFailure(this, e);
            }
        });
    }
}
