/*
 * Keeps one process-wide reader instance, built from an ad manager, a display and the application
 * context; configureInstance must run before getInstance, which throws otherwise. The constructor
 * turns both orientations' screen sizes, the heap limit and the density into a display
 * environment. It then gives a rule engine to the image render queue and sets up two image caches.
 * Issues handed to reading screens are registered by identifier under a lock, so fragments can
 * find them again from their arguments. Library issues are keyed by directory: loads run on one
 * background thread, and the map and listener are updated on the main thread.
 */
package fi.selbenix.maggio.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ImageCacheManager;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderQueue;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.DisplayResolution;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The reader's singleton: display environment, rendering (RuleEngine, ImageRenderQueue, image
 * caches), the library issues being loaded and the registry of issues presented for reading.
 */
public class Maggio {
    /**
     * These two fractions, 0.1 and 0.25, go to setUpCache with the thumbnail and full-size cache
     * ids, so together the caches are given 0.35.
     */
    private static final float THUMBNAIL_CACHE_HEAP_FRACTION = 0.1f;
    private static final float FULL_SIZE_CACHE_HEAP_FRACTION = 0.25f;
    /**
     * Gamma correction level for scaled page images, also the gamma that ImagePageRenderer
     * applies; 2 and above correct.
     */
    public static final int GAMMA_CORRECTION_LEVEL = 1;

    /**
     * Read and written only inside synchronized static methods, so all access goes through the
     * class lock.
     */
    private static Maggio sInstance;
    /**
     * Created lazily by getGlobalKeyValueStore and never reset, not even by invalidateInstance, so
     * it outlives the reader instance.
     */
    private static KeyValueStore sGlobalKeyValueStore;

    /**
     * For each loadLibraryIssue call exactly one of these runs, always on the main thread.
     */
    public interface LibraryIssueAdditionListener {
        void onLoadedLibraryIssue(Maggio maggio, LibraryIssue libraryIssue, File file);

        void onFailedLoadingLibraryIssue(Maggio maggio, String issueID, File file, Exception e);
    }

    /**
     * An issue handed to the reading activity, looked up by its identifier (an intent extra).
     */
    public static class IssuePresentationInfo {
        /**
         * The key under which addPresentationInfo registers this info in mPresentationInfos.
         */
        private final String mIdentifier;
        private final IssueViewModel mIssue;
        private final AnalyticsListener mAnalyticsListener;

        /**
         * Built by addPresentationInfo, which also registers it.
         */
        IssuePresentationInfo(String identifier, IssueViewModel issue, AnalyticsListener analyticsListener) {
            mIdentifier = identifier;
            mIssue = issue;
            mAnalyticsListener = analyticsListener;
        }

        public String getIdentifier() {
            return mIdentifier;
        }

        public IssueViewModel getIssue() {
            return mIssue;
        }

        public AnalyticsListener getAnalyticsListener() {
            return mAnalyticsListener;
        }

        /**
         * The app's product tag replaces the issue's own when given.
         */
        public void setProductTag(String productTag) {
            // A null tag leaves the issue's own tag in place; a non-null tag is written into the
            // model behind the view model, not kept in this info.
            if (productTag != null) {
                mIssue.getIssue().setProductTag(productTag);
            }
        }
    }

    private final Context mContext;
    private final AdManager mAdManager;
    private final DisplayEnvironment mDisplayEnvironment;
    private final RuleEngine mRuleEngine;
    private final ImageRenderQueue mImageRenderQueue;
    private final ImageCacheManager mImageCacheManager;
    /**
     * With a single thread, library issue loads run one at a time in the order they were
     * submitted; package classes reach the same executor through getFileSystemExecutor.
     */
    private final Executor mFileSystemExecutor = Executors.newSingleThreadExecutor();
    /**
     * mLibraryIssues has no lock; loadLibraryIssue writes to it only through this handler, so on
     * the main thread.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by synchronizing on the map itself in the three presentation methods; putting an
     * identifier twice replaces the earlier info.
     */
    private final Map<String, IssuePresentationInfo> mPresentationInfos = new HashMap<>();
    /**
     * Keyed by directory, so creating or loading a second issue for the same directory replaces
     * the first entry.
     */
    private final Map<File, LibraryIssue> mLibraryIssues = new HashMap<>();

    private BookmarksGateway mBookmarksGateway;
    /**
     * False until the setter below is called.
     */
    private boolean mDisablePreplacedAds;
    private boolean mEnableCrosswords;

    private Maggio(AdManager adManager, Display display, Context context) {
        mContext = context;
        mAdManager = adManager;

        // Sizes for both orientations are taken once here, so rotating does not recompute the
        // environment.
        DisplayResolution resolution = new DisplayResolution(display, context);
        mDisplayEnvironment = new DisplayEnvironment(
                resolution.portraitScreenWidth,
                resolution.portraitScreenHeight,
                resolution.landscapeScreenWidth,
                resolution.landscapeScreenHeight,
                Runtime.getRuntime().maxMemory(),
                context.getResources().getDisplayMetrics().densityDpi);

        mRuleEngine = new RuleEngine();
        // The queue shares the rule engine that getRuleEngine hands out, for example to the
        // thumbnail grid, which sets its view mode and visible pages.
        mImageRenderQueue = new ImageRenderQueue(mRuleEngine, GAMMA_CORRECTION_LEVEL);
        // Two caches are then set up, one for each cache id.
        mImageCacheManager = new ImageCacheManager(2);
        mImageCacheManager.setUpCache(ImageCacheManager.CACHE_ID_THUMBNAILS, THUMBNAIL_CACHE_HEAP_FRACTION);
        mImageCacheManager.setUpCache(ImageCacheManager.CACHE_ID_FULLSIZE, FULL_SIZE_CACHE_HEAP_FRACTION);
    }

    //region Instance

    /**
     * Creates the instance; a configured instance is kept as it is.
     */
    public static synchronized void configureInstance(AdManager adManager, Display display, Context context) {
        // A repeated call keeps the first instance, so a later display or context is ignored and
        // the environment keeps the first display's sizes.
        if (sInstance != null) {
            Log.debug("Maggio is already configured");
            return;
        }
        // Only the application context is stored, so the singleton holds no reference to an
        // activity that is passed in.
        sInstance = new Maggio(adManager, display, context.getApplicationContext());
    }

    public static synchronized Maggio getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Maggio is not configured");
        }
        return sInstance;
    }

    public static synchronized boolean isInstanceConfigured() {
        return sInstance != null;
    }

    /**
     * Cancels every tracked library issue and clears all caches before dropping the instance, so a
     * later configureInstance builds a new one.
     */
    private static synchronized void invalidateInstance() {
        if (sInstance != null) {
            for (LibraryIssue libraryIssue : sInstance.mLibraryIssues.values()) {
                libraryIssue.cancel();
            }
            sInstance.mImageCacheManager.clearAllCaches();
        }
        sInstance = null;
    }

    /**
     * Parameters that the HTML overlays of issues persist, shared by all issues.
     */
    public static synchronized KeyValueStore getGlobalKeyValueStore(Context context) {
        if (sGlobalKeyValueStore == null) {
            // A fixed file name under the app's files directory, so every caller shares the same
            // file.
            File file = new File(context.getApplicationContext().getFilesDir(), "maggio_persisted_parameters.json");
            // The store gets its own single-thread executor, separate from mFileSystemExecutor;
            // Date::new gives it the current time whenever it asks.
            sGlobalKeyValueStore = new KeyValueStore(file, Executors.newSingleThreadExecutor(), Date::new);
        }
        return sGlobalKeyValueStore;
    }

    //endregion

    //region Accessors

    Context getContext() {
        return mContext;
    }

    public AdManager getAdManager() {
        return mAdManager;
    }

    public DisplayEnvironment getDisplayEnvironment() {
        return mDisplayEnvironment;
    }

    public RuleEngine getRuleEngine() {
        return mRuleEngine;
    }

    public ImageRenderQueue getImageRenderQueue() {
        return mImageRenderQueue;
    }

    public ImageCacheManager getImageCacheManager() {
        return mImageCacheManager;
    }

    public ImageCache getImageCache(int id) {
        return mImageCacheManager.getCache(id);
    }

    public BookmarksGateway getBookmarksGateway() {
        return mBookmarksGateway;
    }

    boolean isEnableCrosswords() {
        return mEnableCrosswords;
    }

    boolean isDisablePreplacedAds() {
        return mDisablePreplacedAds;
    }

    IUrlDownloadQueue getUrlDownloadQueue() {
        // Looked up from the ad manager on every call rather than stored.
        return AdsPrivateApi.getAppdataNetworking(mAdManager);
    }

    Executor getFileSystemExecutor() {
        return mFileSystemExecutor;
    }

    // Set by the editions library through reflection.
    private void setBookmarksGateway(BookmarksGateway bookmarksGateway) {
        mBookmarksGateway = bookmarksGateway;
    }

    private void setDisablePreplacedAds(boolean disablePreplacedAds) {
        mDisablePreplacedAds = disablePreplacedAds;
    }

    private void setEnableCrosswords(boolean enableCrosswords) {
        mEnableCrosswords = enableCrosswords;
    }

    //endregion

    //region Presentation

    IssuePresentationInfo addPresentationInfo(String identifier, IssueViewModel issue, AnalyticsListener analyticsListener) {
        // The info is built outside the lock; only the map write is guarded.
        IssuePresentationInfo info = new IssuePresentationInfo(identifier, issue, analyticsListener);
        synchronized (mPresentationInfos) {
            mPresentationInfos.put(identifier, info);
        }
        return info;
    }

    public IssuePresentationInfo getPresentationInfo(String identifier) {
        synchronized (mPresentationInfos) {
            // Null when the identifier was never registered or has been deleted; both fragments in
            // this code treat null as the issue being unavailable.
            return mPresentationInfos.get(identifier);
        }
    }

    public void deletePresentationInfo(String identifier) {
        synchronized (mPresentationInfos) {
            mPresentationInfos.remove(identifier);
        }
    }

    //endregion

    //region Library issues

    /**
     * A new issue to be downloaded into the given directory.
     */
    public LibraryIssue createLibraryIssue(String issueID, File directory) {
        // Registered at once, whereas loadLibraryIssue registers an issue only after it loads
        // successfully.
        LibraryIssue libraryIssue = new LibraryIssue(this, issueID, directory);
        mLibraryIssues.put(directory, libraryIssue);
        return libraryIssue;
    }

    /**
     * Reads the state of an issue from its directory in the background; the listener is called on
     * the main thread.
     */
    public void loadLibraryIssue(final String issueID, final File directory, final LibraryIssueAdditionListener listener) {
        mFileSystemExecutor.execute(() -> {
            try {
                final LibraryIssue libraryIssue = LibraryIssue.load(this, issueID, directory);
                // The map is updated on the main thread just before the listener runs, so the
                // listener already finds the issue registered.
                mMainThreadHandler.post(() -> {
                    mLibraryIssues.put(directory, libraryIssue);
                    listener.onLoadedLibraryIssue(this, libraryIssue, directory);
                });
            } catch (final Exception e) {
                Log.error("Loading library issue from '" + directory + "' failed", e);
                // A failed load is logged and reported but never put into the map.
                mMainThreadHandler.post(() -> listener.onFailedLoadingLibraryIssue(this, issueID, directory, e));
            }
        });
    }

    /**
     * Stops the issue's loading and deletes what it has stored in its directory (the ads
     * container is the ad manager's to delete).
     */
    public void deleteLibraryIssue(LibraryIssue libraryIssue) {
        // The issue is removed from the map and cancelled before its stored data is deleted.
        mLibraryIssues.remove(libraryIssue.getDirectory());
        libraryIssue.cancel();
        libraryIssue.deleteData();
    }

    //endregion
}
