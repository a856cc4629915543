/*
 * Coordinates downloaded ads, MRAID support files, slot ads, analytics and persisted ad parameters
 * for one application identifier under one storage directory. The public constructor checks
 * permissions, builds the networking, MRAID, analytics, key-value and native-request components
 * around one shared single-thread executor, then starts AdStates loading in the background. Most
 * public calls block in waitForInit until that load's callback creates AdOperations and sets
 * mInitializationDone. Progress reported by worker code reaches listeners through a main-thread
 * Handler, and the app going to the foreground refreshes MRAID and, once setUsesSlotAds has run,
 * slot ads. The static create factories pick the storage directory and schedule deletion of data
 * in the storage location that is not in use.
 */
package fi.selbenix.ads;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.AppdataNetworking;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.SlotAds;
import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.rx.RxJavaUtils;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdManager implements the loading, listening, lifecycle, slot-ad and SlotAdManager listener roles
 * itself, so startSlotAdManager can pass this instance to SlotAdManager in several parameter
 * positions.
 */
public class AdManager extends AdManagerInternal
        implements AdLoading, AdManagerListening, ApplicationLifecycle.Callbacks, SlotAds, SlotAdManager.Listener {

    private static final String BASE_URL_STRING = "https://appdata.selbenix.fi/";

    /**
     * Bound to the main looper, so every post* method and postAllAdsDownloaded deliver listener
     * callbacks on the main thread whatever thread reported the event.
     */
    private final Handler mMainThreadHandler;
    /**
     * Changed only in add/remove methods after assertMainThread, and read through copies inside
     * main-thread runnables, so the plain ArrayList is never touched from two threads.
     */
    private final List<PersistentListener> mPersistentListeners;
    private final List<SlotListener> mSlotListeners;

    private final AppdataNetworking mAppdataNetworking;
    /**
     * Single thread, so the MRAID manager, analytics uploader, KeyValueStore and SlotAdFiles tasks
     * given this executor run one at a time in submission order.
     */
    private final Executor mExecutor;
    private final AdStates mAdStates;
    private final Application mApplication;
    private final ApplicationLifecycle mApplicationLifecycle;
    private final String mApplicationIdentifier;
    private final File mBaseDir;
    private final AnalyticsUploader mAnalyticsUploader;
    private final RichieMraidEventProcessor mEventProcessor;
    private final IUrlDownloadQueue mAdPackagesDownloadQueue;
    private final ConnectivityManager mConnectivityManager;
    private final IUrlDownloadQueue mNativeRequestQueue;
    private final MraidManager mMraidManager;
    private final MraidFiles mMraidFiles;
    private final KeyValueStore mGlobalParametersStore;

    /**
     * Written in the AdStates completion callback and polled by waitForInit from whichever thread
     * calls in; volatile makes the write visible to the polling thread without a lock.
     */
    private volatile boolean mInitializationDone;
    /**
     * Null until the AdStates completion callback assigns it; each method backed by it checks for
     * null after waitForInit and logs an error instead of delegating.
     */
    private AdOperations mAdOperations;

    /**
     * When true, isDownloadingSlotAds returns true without asking SlotAdManager.
     */
    private boolean mTesting_isDownloadingSlotAds;
    /**
     * Null until setUsesSlotAds succeeds; refresh and isDownloadingSlotAds copy it into a local
     * before the null check so the check and the call use the same reference.
     */
    private SlotAdManager mSlotAdManager;

    @VisibleForTesting
    public AdManager(boolean isDownloadingSlotAds) {
        // Builds only the executor, AdStates, Handler and listener lists; every other dependency
        // is null and AdStates loading is not started, so mInitializationDone stays false.
        mExecutor = Executors.newSingleThreadExecutor();
        mAdStates = new AdStates();
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mPersistentListeners = new ArrayList<>();
        mSlotListeners = new ArrayList<>();
        mAppdataNetworking = null;
        mAdPackagesDownloadQueue = null;
        mBaseDir = null;
        mApplication = null;
        mApplicationIdentifier = null;
        mAnalyticsUploader = null;
        mEventProcessor = null;
        mConnectivityManager = null;
        mMraidFiles = null;
        mMraidManager = null;
        mGlobalParametersStore = null;
        mApplicationLifecycle = null;
        mNativeRequestQueue = null;
        mTesting_isDownloadingSlotAds = isDownloadingSlotAds;
    }

    /**
     * Used both in the adselector URL path and in the local adselector file names, so changing it
     * makes the code fetch and cache under new names instead of reading files kept for another
     * number.
     */
    private static final int AD_SELECTOR_VERSION = 2;

    /**
     * Notified on the main thread each time SlotAdManager reports through onAllAdsComplete.
     */
    public interface SlotListener {
        void onAllAdsDownloaded();
    }

    /**
     * Abstract with empty bodies, so a subclass overrides only the callbacks it needs; each is
     * called from the matching post* method on the main thread.
     */
    public static abstract class PersistentListener {
        /**
         * @param identifier Ad identifier
         * @param folder     Ads folder
         */
        public void onLoadStarted(String identifier, File folder) {}

        /**
         * Called when ad loading failed
         *
         * @param identifier Ad identifier
         * @param folder     Ads folder
         */
        public void onLoadFailed(String identifier, File folder) {}

        /**
         * Called when ad is loaded
         *
         * @param identifier Ad identifier
         * @param folder     Ads folder
         */
        public void onLoaded(String identifier, File folder) {}

        /**
         * @param identifier Ad identifier
         * @param folder     Ads folder
         */
        public void onDownloadStarted(String identifier, File folder) {}

        /**
         * @param identifier Ad identifier
         * @param folder     Ads folder
         */
        public void onLocalCopyStarted(String identifier, File folder) {}

        /**
         * @param identifier          Ad identifier
         * @param folder              Ads folder
         */
        public void onDownloadProgress(
                String identifier, File folder,
                long totalBytesDownloaded, long totalBytesToDownload) {
        }
    }

    /**
     * Establish an ad manager
     *
     * @param application           Application object
     * @param applicationIdentifier Application identifier that is used for network queries
     * @param baseDir               base location where to keep ad files
     */
    public AdManager(
            Application application, String applicationIdentifier,
            File baseDir,
            AppdataNetworking appdataNetworking,
            boolean isAdInventoryAnalyticsEnabled
    ) {
        // Installed before any component below can start RxJava work.
        RxJavaUtils.setUndeliverableExceptionHandler();
        System.out.println("Richie Ads version 202402007");

        mAppdataNetworking = appdataNetworking;

        // The constructor must run on the main thread, the same thread the listener add and remove
        // methods require.
        Assertions.assertMainThread();

        // An empty or null identifier is rejected because it becomes part of the data directory
        // name and of the slot-ad URL.
        if (TextUtils.isEmpty(applicationIdentifier)) {
            throw new IllegalArgumentException("Invalid application identifier.");
        }

        // Both network permissions are checked here so a misconfigured app fails at construction
        // rather than on its first download.
        if (application.checkCallingOrSelfPermission(Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Richie requires permission '"
                    + Manifest.permission.INTERNET + "'.");
        }

        if (application.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Richie requires permission '"
                    + Manifest.permission.ACCESS_NETWORK_STATE + "'.");
        }
        Log.debug("Starting Richie with application id '" + applicationIdentifier + "'.");

        // Fields are built only after every check above has passed.
        mExecutor = Executors.newSingleThreadExecutor();
        mAdStates = new AdStates();
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mPersistentListeners = new ArrayList<>();
        mSlotListeners = new ArrayList<>();

        mApplication = application;
        mApplicationIdentifier = applicationIdentifier;
        mBaseDir = baseDir;

        // Package download queue; it is handed to AdOperations once AdStates loading completes.
        mAdPackagesDownloadQueue = new URLDownloadQueue("fi.selbenix.ads.AdManager.packages", application, mAppdataNetworking);

        // The base directory must exist before AdStates starts reading it; mkdir creates only the
        // last path level, so its parent must already exist.
        configureDirectories();
        // Loading is asynchronous: the constructor returns before mAdOperations is set, and
        // callers block in waitForInit until then.
        initializeAdOperations();

        // The MRAID script is cached in baseDir under a name tied to the SDK version, and
        // copyMraid copies it from there into ad folders.
        mMraidFiles = new MraidFiles(baseDir, RichieConstants.SDK_VERSION, ".mraid.js");
        mMraidManager = new MraidManager(
                getBaseUrl(),
                RichieConstants.SDK_VERSION,
                mBaseDir,
                mExecutor,
                mAppdataNetworking,
                mMraidFiles);

        final String uploadURLString = getBaseUrl() + "analytics-upload";
        AnalyticsUserTokenDownloader userTokenDownloader = new AnalyticsUserTokenDownloader(uploadURLString + "/v1/new-token", appdataNetworking);
        File analyticsTmpEventFile = new File(baseDir, "analyticscache.json");
        NormalClock clock = new NormalClock();
        mAnalyticsUploader = new AnalyticsUploader(
                applicationIdentifier,
                userTokenDownloader,
                UiThreadExecutor.INSTANCE,
                mExecutor,
                uploadURLString + "/v2/events",
                mAppdataNetworking);
        mAnalyticsUploader.start(application);

        // Global persisted ad parameters live in this JSON file, read and written by KeyValueStore
        // on the shared executor.
        File globalParametersFile = new File(baseDir, "persisted_ad_parameters.json");
        mGlobalParametersStore = new KeyValueStore(
                globalParametersFile,
                mExecutor,
                clock);

        // A separate queue for native requests from MRAID creatives, exposed through
        // getNativeRequestQueue.
        mNativeRequestQueue = new URLDownloadQueue("MRAID native request queue", application);
        MraidNativeRequest mraidNativeRequest = new MraidNativeRequest(mNativeRequestQueue);

        // One processor joins analytics, persisted parameters and native requests so MRAID events
        // can reach all three; getEventProcessor hands out per-WebView processors derived from it.
        mEventProcessor =
                new RichieMraidEventProcessor(
                        mAnalyticsUploader,
                        mGlobalParametersStore,
                        mraidNativeRequest);

        // Used by refresh to skip network work while offline.
        mConnectivityManager =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Registering with the lifecycle tracker replays the process lifecycle, so an app that is
        // already in the foreground gets onAppToForeground() right here. That first foreground pass
        // needs the MRAID manager, the analytics uploader and the connectivity manager, so the
        // tracker is created last.
        mApplicationLifecycle = new ApplicationLifecycle(this);

    }

    /**
     * Maps a storage option to the data directory: INTERNAL gives filesDir/RichieAds-<id>,
     * EXTERNAL gives the SD card files dir plus the same name, or throws when there is no SD card.
     * For identifier "news" on internal storage this is .../files/RichieAds-news.
     */
    private static File baseDirForStorageOption(final Application application,
                                                String applicationIdentifier,
                                                StorageOption option) {
        switch (option) {
            case INTERNAL:
                return getRichieAdsDataDir(application.getFilesDir(), applicationIdentifier);
            case EXTERNAL:
                File sdCardFilesDir = StorageOption.sdCardFilesDir(application);
                if (sdCardFilesDir != null) {
                    return getRichieAdsDataDir(sdCardFilesDir, applicationIdentifier);
                } else {
                    throw new IllegalArgumentException("SD card not found");
                }
        }
        // Reached only for an option value with no case in the switch above.
        throw new IllegalArgumentException("Unknown storage option");
    }

    private static File getRichieAdsDataDir(final File dir, String applicationIdentifier) {
        return new File(dir, "RichieAds-" + applicationIdentifier);
    }

    /**
     * Used only by reset, which deletes this directory along with the current data directory.
     */
    private static File getLegacyRichieDataDir(final Context context) {
        return new File(context.getCacheDir(), "RichieData");
    }

    // Delete data left over in the storage location that is not in use
    private static void checkForExistingDataAndDeleteIfNeeded(
            final Application application,
            String applicationIdentifier,
            StorageOption option
    ) {
        // Runs on the file-system executor, so the caller is not blocked by the deletion, and an
        // exception thrown inside this task is not seen by create.
        ExecutorPool.INSTANCE.getFsExecutor()
                .execute(() -> {
                    // Check the storage location not in use for old data
                    StorageOption oldLocation;
                    // Choosing INTERNAL makes the SD card location the stale one, but with no SD
                    // card there is nothing to delete, so the task ends.
                    if (option == StorageOption.INTERNAL) {
                        final File externalDir = StorageOption.sdCardFilesDir(application);
                        if (externalDir != null) {
                            oldLocation = StorageOption.EXTERNAL;
                        } else {
                            Log.debug("No SD card in device.");
                            return;
                        }

                    } else if (option == StorageOption.EXTERNAL) {
                        oldLocation = StorageOption.INTERNAL;
                    } else {
                        throw new IllegalArgumentException("Invalid data dir location");
                    }
                    final File oldBaseDir =
                            baseDirForStorageOption(
                                    application,
                                    applicationIdentifier,
                                    oldLocation);
                    // The result of the delete is only logged; failure leaves the stale data in
                    // place and does not affect the new manager.
                    if (oldBaseDir.exists()) {
                        {
                            Log.debug("Old data dir found at '"
                                    + oldBaseDir
                                    + "', deleting...");
                            boolean deleteOk = Helpers.deleteDirectory(oldBaseDir);
                            if (deleteOk) {
                                Log.debug("Old data deleted successfully.");
                            } else {
                                Log.debug("Deleting old data failed.");
                            }
                        }
                    }
                });
    }

    /**
     * The TEST_RUNNER_SERVER_URL system property replaces the default root; like the default it
     * must end with a slash because paths are appended directly.
     */
    private static String getBaseUrl() {
        // Method for testing purposes
        String overrideServerURL = System.getProperty("TEST_RUNNER_SERVER_URL");
        if (overrideServerURL != null) {
            return overrideServerURL;
        }
        return BASE_URL_STRING;
    }

    /**
     * Establish an ad manager with internal storage
     *
     * @param application           application
     * @param applicationIdentifier application identifier
     */
    public static AdManager create(Application application, String applicationIdentifier) {
        // Uses internal storage; the chain below fills in analytics enabled and the default
        // networking.
        return AdManager.create(application, applicationIdentifier, StorageOption.INTERNAL);
    }

    public static AdManager create(
            Application application,
            String applicationIdentifier,
            boolean isAdInventoryAnalyticsEnabled
    ) {
        return create(application, applicationIdentifier, StorageOption.INTERNAL, isAdInventoryAnalyticsEnabled);
    }

    public static AdManager create(
            Application application,
            String applicationIdentifier,
            StorageOption option
    ) {
        // Defaults the ad inventory analytics flag to true.
        return create(application, applicationIdentifier, option, true);
    }

    public static AdManager create(
            Application application,
            String applicationIdentifier,
            StorageOption option,
            boolean isAdInventoryAnalyticsEnabled
    ) {
        // Supplies the production networking implementation built from the application.
        return create(
                application, applicationIdentifier, option,
                new AppdataNetworkingImpl(application),
                isAdInventoryAnalyticsEnabled
        );
    }

    private static AdManager create(
            final Application application,
            final String applicationIdentifier,
            final StorageOption option,
            final AppdataNetworking appdataNetworking,
            final boolean isAdInventoryAnalyticsEnabled
    ) {
        // Cleanup of the other storage location is only scheduled here, so it may run while the
        // constructor below is still working; it never targets the directory chosen for this
        // manager.
        checkForExistingDataAndDeleteIfNeeded(application, applicationIdentifier, option);

        // Throws for EXTERNAL when no SD card is present, before any manager is built.
        File baseDirForOption =
                baseDirForStorageOption(
                        application,
                        applicationIdentifier,
                        option);
        AdManager adManager =
                new AdManager(
                        application,
                        applicationIdentifier,
                        baseDirForOption,
                        appdataNetworking,
                        isAdInventoryAnalyticsEnabled);
        return adManager;
    }

    /**
     * Add persistent listener
     *
     * @param persistentListener Persistent listener
     */
    @Override
    public void addPersistentListener(PersistentListener persistentListener) {
        // The listener list is not synchronized, so all changes must happen on the main thread.
        Assertions.assertMainThread();
        // Duplicates are not filtered: adding the same listener twice makes it receive each
        // callback twice.
        mPersistentListeners.add(persistentListener);
    }

    @Override
    public void addSlotListener(SlotListener slotListener) {
        Assertions.assertMainThread();
        mSlotListeners.add(slotListener);
    }

    public String getGlobalPersistedParameter(String name) {
        // Blocks until AdStates loading completes before reading from the store.
        waitForInit();
        return mGlobalParametersStore.get(name);
    }

    public void setGlobalPersistedParameter(String name, String value) {
        waitForInit();
        mGlobalParametersStore.set(name, value);
    }

    public void clearGlobalPersistedParameters() {
        // Unlike get and set, this does not wait for initialization.
        mGlobalParametersStore.clear();
    }

    /**
     * Removed persistent listener
     *
     * @param persistentListener Persistent listener
     */
    @Override
    public void removePersistentListener(PersistentListener persistentListener) {
        Assertions.assertMainThread();
        // A listener that was never added is ignored; List.remove takes out only the first
        // occurrence of a duplicate.
        if (mPersistentListeners.contains(persistentListener)) {
            boolean result = mPersistentListeners.remove(persistentListener);
            if (result) {
                Log.debug("Persistent listener removed.");
            } else {
                Log.warn("Could not remove persistent listener.");
            }
        }
    }

    @Override
    public void removeSlotListener(SlotListener slotListener) {
        Assertions.assertMainThread();
        if (mSlotListeners.contains(slotListener)) {
            boolean result = mSlotListeners.remove(slotListener);
            if (result) {
                Log.debug("Slot listener removed.");
            } else {
                Log.warn("Could not remove slot listener.");
            }
        }
    }

    /**
     * Resets all data for Richie ads: the data directory, the legacy data directory
     * and the analytics database.
     *
     * @param application           Application object
     * @param option                Storage location
     * @param applicationIdentifier application identifier
     */
    public static void reset(Application application, StorageOption option, String applicationIdentifier) {
        // Static, so it works without a manager instance; each deletion failure is logged and the
        // next step still runs, and any exception inside the try is logged rather than propagated.
        // Only the given storage option's directory is removed, not the other location's.
        Log.info("Deleting all Richie Ads content.");
        try {
            File baseDir;
            boolean dirDeleted;

            // Richie ads data dir
            baseDir =
                    baseDirForStorageOption(
                            application,
                            applicationIdentifier,
                            option);
            dirDeleted = Helpers.deleteDirectory(baseDir);
            if (dirDeleted) {
                Log.debug("Data dir deleted.");
            } else {
                Log.warn("Could not delete data dir.");
            }

            // Legacy Richie data dir
            baseDir = getLegacyRichieDataDir(application);
            dirDeleted = Helpers.deleteDirectory(baseDir);
            if (dirDeleted) {
                Log.debug("Legacy data dir deleted.");
            } else {
                Log.warn("Could not delete legacy data dir.");
            }
            // Delete ad analytics database
            AnalyticsEventDatabaseHelper.deleteDatabase(application, applicationIdentifier);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    /******************************** PRIVATE METHODS ********************************/

    @NonNull
    private List<PersistentListener> getPersistentListenersCopy() {
        // Callbacks iterate a copy, so a listener that adds or removes listeners during a callback
        // does not cause a ConcurrentModificationException.
        return new ArrayList<>(mPersistentListeners);
    }

    @NonNull
    private List<SlotListener> getSlotListenersCopy() {
        return new ArrayList<>(mSlotListeners);
    }

    @Nullable
    public String getApplicationIdentifier() {
        return mApplicationIdentifier;
    }

    @Nullable
    public AppdataNetworking getAppdataNetworking() {
        return mAppdataNetworking;
    }

    private void configureDirectories() {
        if (!mBaseDir.exists()) {
            Log.debug("Creating Richie directories...");
            // mkdir creates only the last path level; a failure is logged and construction
            // continues.
            boolean status = mBaseDir.mkdir();
            if (!status) {
                Log.warn("Could not create base directory!");
            }
        }
    }

    private void initializeAdOperations() {
        Log.debug("Initializing ad states...");
        // The callback runs once AdStates has loaded from the base directory and completes
        // initialization.
        mAdStates.startManager(mBaseDir, this, () -> {
            Log.debug("AdStates loading completed.");
            // Ads are verified before AdOperations exists; mInitializationDone is set last, so a
            // thread that sees the volatile flag true also sees mAdOperations assigned.
            mAdStates.verifyAllAds();
            mAdOperations = new AdOperations(this, mAdStates, mAdPackagesDownloadQueue);
            mInitializationDone = true;
            Log.debug("Init completed");
        });
    }

    private void refresh() {
        // While offline nothing is refreshed; the next foreground transition tries again.
        if (!this.isInternetConnectionAvailable()) {
            Log.debug("No Internet connection.");
            return;
        }
        mMraidManager.refresh();
        // Slot ads refresh only after setUsesSlotAds has created the manager.
        SlotAdManager slotAdManager = mSlotAdManager;
        if (slotAdManager != null) {
            slotAdManager.refresh();
        }
    }

    public void invalidate() {
        // Stops analytics and deletes the whole base directory, including ad files, cached MRAID
        // and persisted parameters, without resetting in-memory state.
        mAnalyticsUploader.invalidate();
        Helpers.deleteDirectory(mBaseDir);
    }

    private boolean isInternetConnectionAvailable() {
        return AndroidVersionUtils.isInternetConnectionAvailable(mConnectivityManager);
    }

    private File getMraidFile() {
        return mMraidFiles.getMraidFile();
    }

    /******************************** INTERFACE: ApplicationLifecycle.Callbacks ********************************/

    @Override
    public void onAppToBackground() {
        Log.debug("");
        // Analytics uploading is paused while in the background and resumed in onAppToForeground.
        mAnalyticsUploader.pause();
    }

    @Override
    public void onAppToForeground() {
        Log.debug("");
        // Refresh runs before analytics resumes.
        refresh();
        mAnalyticsUploader.resume();
    }

    /******************************** INTERFACE: AdLoading ********************************/

    @Override
    public void addErrorAnalyticsEvent(JSONArray keysArray, JSONObject payload) {
        addAnalyticsEvent("error", keysArray, payload);
    }

    public void addAnalyticsEvent(String namespace, JSONArray keysArray, JSONObject payload) {
        // Must run on the main thread and blocks until initialization is done.
        Assertions.assertMainThread();
        waitForInit();
        // An empty key array is rejected because the event name would be only the namespace.
        if (keysArray.length() == 0) {
            throw new IllegalArgumentException("Name path cannot be null or empty");
        }
        // Schema:
        //     {"name": ["usage", "richieVAST", "created"],
        //      "parameters": {"ad": "0e1205b36b7539469c679c8a86654ee0"}}
        JSONObject jsonNames = new JSONObject();
        // The namespace comes first, followed by each key, so namespace "usage" with keys
        // ["richieVAST","created"] gives the name ["usage","richieVAST","created"].
        JSONArray jsonName = new JSONArray().put(namespace);
        try {
            for (int i = 0; i < keysArray.length(); i++) {
                jsonName.put(keysArray.get(i));
            }
            jsonNames.put("name", jsonName);
            jsonNames.put("parameters", payload);
        } catch (JSONException e) {
            // A JSON failure is logged and reported, and the event is dropped.
            Log.error("Cannot create event", e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return;
        }

        Event event;
        try {
            // The event carries the time of this call.
            event = Event.createEventWithCurrentTimestamp(jsonNames);
        } catch (JSONException e) {
            Log.error("Cannot create event", e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return;
        }
        mAnalyticsUploader.addAnalyticsEvent(event);
    }

    public void addUsageAnalyticsEvent(JSONArray keysArray, JSONObject payload) {
        addAnalyticsEvent("usage", keysArray, payload);
    }

    /**
     * Is ad loading started
     */
    @Override
    public boolean isLoadingAd(String identifier, File folder) {
        // Blocks until initialization, then asks AdOperations; false with an error log if it was
        // never created.
        waitForInit();
        if (mAdOperations != null) {
            return mAdOperations.isLoadingAd(identifier, folder);
        } else {
            Log.error("There has been an internal error in initializing AdManager.");
            return false;
        }
    }

    @Override
    public List<String> getAdIdentifiers(File folder) {
        waitForInit();
        // Reads AdStates directly, so it does not depend on mAdOperations existing.
        return mAdStates.getAdIdentifiers(folder);
    }

    @Override
    public Ad getAd(String identifier, File folder) {
        waitForInit();
        if (mAdOperations != null) {
            return mAdOperations.getAd(identifier, folder);
        } else {
            Log.error("There has been an internal error in initializing AdManager.");
            return null;
        }
    }

    @Override
    public boolean hasLoadedAd(String identifier, File folder) {
        waitForInit();
        // Checks both the recorded state and the disk: an ad marked EXISTS whose local index file
        // has been removed reports false.
        Ad ad = mAdStates.getAd(identifier, folder);
        return ad != null
                && ad.getState() == Ad.State.EXISTS
                && ad.getLocalIndex().exists();
    }

    private void waitForInit() {
        // Polls every 100 ms and returns only once mInitializationDone is true; an interrupt is
        // logged and the loop keeps waiting. When called on the main thread, that thread is
        // blocked for the wait.
        while (!mInitializationDone) {
            try {
                Thread.sleep(100);
                Log.debug("Waiting for init to complete");
            } catch (InterruptedException e) {
                Log.error(e.toString());
            }
        }
    }

    /**
     * @param id A unique string id for the ad
     */
    @Override
    public void loadAd(String id, URL remoteURL, long adLength, File folder) {
        // Blocks until initialization, then delegates the download of remoteURL into folder to
        // AdOperations.
        waitForInit();
        if (mAdOperations != null) {
            mAdOperations.loadAd(id, remoteURL, adLength, folder);
        } else {
            Log.error("There has been an internal error in initializing AdManager.");
        }
    }

    /**
     * Delete ad locally from disk
     */
    @Override
    public void deleteAd(String identifier, File folder) {
        // Delegates removal of the ad's files to AdOperations after initialization.
        waitForInit();
        if (mAdOperations != null) {
            mAdOperations.deleteAd(identifier, folder);
        } else {
            Log.error("There has been an internal error in initializing AdManager.");
        }
    }

    @Override
    public void deleteContainer(File folder) {
        // Delegates removal of the whole folder to AdOperations after initialization.
        waitForInit();
        if (mAdOperations != null) {
            mAdOperations.deleteContainer(folder);
        } else {
            Log.error("There has been an internal error in initializing AdManager.");
        }
    }

    @Override
    public boolean copyMraid(String identifier, File folder) {
        // Does not wait for initialization; it only needs the MRAID file path.
        Log.debug("Copying MRAID...");
        File sourceMraidFile = getMraidFile();
        // For folder /x and identifier "a1" the target is /x/a1/mraid.js.
        File destinationMraidFile = new File(folder, identifier + File.separator + "mraid.js");

        // False when MRAID has not been downloaded yet or the copy fails, so the caller can treat
        // the ad as incomplete.
        if (!sourceMraidFile.exists()) {
            Log.warn("Could not find MRAID from " + sourceMraidFile.getPath());
            return false;
        } else if (!Helpers.copyFile(sourceMraidFile, destinationMraidFile)) {
            Log.warn("Could not copy MRAID to " + destinationMraidFile.getPath());
            return false;
        }
        return true;
    }

    @Override
    public void onAllAdsComplete() {
        // SlotAdManager reports completion here; listeners are notified on the main thread.
        postAllAdsDownloaded();
    }

    private void postAllAdsDownloaded() {
        // The listener copy is taken when the runnable runs, so listeners added after posting
        // still receive the callback.
        mMainThreadHandler.post(() -> {
            for (SlotListener listener : getSlotListenersCopy()) {
                listener.onAllAdsDownloaded();
            }
        });
    }

    @Override
    public boolean isDownloadingSlotAds() {
        // The test flag short-circuits before the real manager is checked.
        if (mTesting_isDownloadingSlotAds) return true;
        SlotAdManager sam = mSlotAdManager;
        return sam != null && sam.isDownloadingAds();
    }

    private void startSlotAdManager() {
        URL baseAdSelectorURL = URLDownload.getUrlFromString(
                getBaseUrl()
                        + "slots/v" + AD_SELECTOR_VERSION
                        + "/android/" + mApplicationIdentifier + "/adselector.js");
        // A null URL leaves mSlotAdManager null and slot ads disabled.
        if (baseAdSelectorURL == null) {
            Log.error("Invalid URL.");
            return;
        }
        // The selector script, its ETag and its state are each cached in a file named with the
        // selector version.
        SlotAdFiles slotAdFiles = new SlotAdFiles(
                UiThreadExecutor.INSTANCE,
                mExecutor,
                new File(mBaseDir, "adselectorv" + AD_SELECTOR_VERSION + ".js"),
                new File(mBaseDir, "adselectoretag " + AD_SELECTOR_VERSION + ".txt"),
                new File(mBaseDir, "adselectorstatev" + AD_SELECTOR_VERSION + ".json"));
        // The selector download job keeps the response in memory.
        URLDownload job =
                mAppdataNetworking.getUrlDownloadFactory()
                        .downloadToMemory(baseAdSelectorURL);
        SlotAdSelectorDownloader slotAdSelectorDownloader = new SlotAdSelectorDownloader(mAppdataNetworking, job);
        // Slot ads are stored under baseDir/ads and share the global parameter store with MRAID
        // events.
        mSlotAdManager = new SlotAdManager(
                slotAdFiles,
                slotAdSelectorDownloader,
                new File(mBaseDir, "ads"),
                AdManager.this,
                AdManager.this,
                this,
                mGlobalParametersStore,
                this);
    }

    @Override
    public void onAdSelectorInjected() {

    }

    public void setUsesSlotAds() {
        // Main thread only; blocks until initialization so the slot manager sees loaded ad states.
        Assertions.assertMainThread();
        waitForInit();
        // Repeat calls only log a warning, so at most one SlotAdManager is created.
        if (mSlotAdManager != null) {
            Log.warn("Slot ads have already been enabled.");
            return;
        }
        startSlotAdManager();
    }

    @NonNull
    @Override
    public SlotAdFlight nextFlightForSlot(String slotName) {
        // Slot ads are enabled lazily here when the app has not called setUsesSlotAds.
        Assertions.assertMainThread();
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
        }
        return mSlotAdManager.nextFlightForSlot(slotName);
    }

    @Override
    public void registerAdViewWithSlotAd(AdView adView, SlotAdFlight slotAdFlight) {
        // Marks the flight as shown in a view before the callbacks are registered.
        slotAdFlight.setUsedInAdView();
        adView.addViewDidAppearCallback(() -> {
            // The flight came from SlotAdManager, so the manager must exist; both callbacks report
            // with the flight's ad and slot name.
            Assertions.assertTrue(mSlotAdManager != null);
            mSlotAdManager.onAdDidDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
        });
        adView.addViewDidNotAppearCallback(() -> {
            Assertions.assertTrue(mSlotAdManager != null);
            mSlotAdManager.onAdDidNotDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
        });
    }

    /******************************** PACKAGE METHODS ********************************/

    @Override
    public Executor getExecutor() {
        // Shared single-thread executor, so tasks submitted through it run in order with the
        // manager's own components.
        return mExecutor;
    }

    public void postOnLoadStarted(String identifier, File folder) {
        // Can be called from any thread; the arguments are captured and the listener loop runs on
        // the main thread. Each post* method below follows the same pattern.
        mMainThreadHandler.post(
                () -> {
                    for (PersistentListener listener : getPersistentListenersCopy()) {
                        listener.onLoadStarted(identifier, folder);
                    }
                }
                               );
    }

    public void postOnLoadFailed(String identifier, File folder) {
        mMainThreadHandler.post(
                () -> {
                    for (PersistentListener listener : getPersistentListenersCopy()) {
                        listener.onLoadFailed(identifier, folder);
                    }
                }
                               );
    }

    public void postOnLoaded(String identifier, File folder) {
        mMainThreadHandler.post(
                () -> {
                    for (PersistentListener listener : getPersistentListenersCopy()) {
                        listener.onLoaded(identifier, folder);
                    }
                }
                               );
    }

    public void postOnDownloadStarted(String identifier, File folder) {
        mMainThreadHandler.post(
                () -> {
                    for (PersistentListener listener : getPersistentListenersCopy()) {
                        listener.onDownloadStarted(identifier, folder);
                    }
                }
                               );
    }

    public void postOnLocalCopyStarted(String identifier, File folder) {
        mMainThreadHandler.post(
                () -> {
                    for (PersistentListener listener : getPersistentListenersCopy()) {
                        listener.onLocalCopyStarted(identifier, folder);
                    }
                }
                               );
    }

    public void postOnDownloadProgress(
            String identifier,
            File folder,
            long totalBytesDownloaded,
            long totalBytesToDownload) {
        // Byte counts are passed to listeners unchanged.
        mMainThreadHandler.post(
                () -> {
                    for (PersistentListener listener : getPersistentListenersCopy()) {
                        listener.onDownloadProgress(
                                identifier,
                                folder,
                                totalBytesDownloaded,
                                totalBytesToDownload);
                    }
                }
                               );
    }

    public void getUserToken(IAnalyticsUserTokenDownloader.TokenListener listener) {
        // Blocks until initialization before asking the analytics uploader for a token.
        waitForInit();
        mAnalyticsUploader.getUserToken(listener);
    }

    @Override
    public RichieMraidEventProcessor getEventProcessor() {
        // Each ad view sets its own handlers on the processor it gets.
        return mEventProcessor.forWebView();
    }

    public IUrlDownloadQueue getNativeRequestQueue() {
        // The queue created in the constructor, shared with MraidNativeRequest.
        return mNativeRequestQueue;
    }

    public static Bitmap getPlaceholderImage(@NonNull SlotAdFlight slotAdFlight, boolean isPortrait) {
        // Uses the flight ad's identifier and container directory to look up its placeholder
        // image.
        return getPlaceholderImage(
                slotAdFlight.getAd().getIdentifier(),
                slotAdFlight.getAd().getContainerDir(),
                isPortrait);
    }

    public static Bitmap getPlaceholderImage(String identifier, File folder, boolean isPortrait) {
        // Delegates to PlaceholderImages with the orientation flag.
        return PlaceholderImages.getPlaceholderImage(identifier, folder, isPortrait);
    }

    public static Rect getRectForDrawingPlaceholderImage(Bitmap placeholderImage, Rect displayRect) {
        // Delegates to PlaceholderImages to fit the image into displayRect.
        return PlaceholderImages.getRectForDrawingPlaceholderImage(placeholderImage, displayRect);
    }
}
