/*
 * Runs issue downloads as a single shared instance: a download request becomes a DownloadTask
 * keyed by the issue UUID. That task is matched with a LibraryIssue, which is reused from memory,
 * loaded from an existing issue directory, or newly created. The issue's load state then decides
 * whether it is downloaded, resumed, further processed or prepared for presentation. Before a
 * download starts, download info is fetched asynchronously, and the load delegate builds a
 * decrypting DataProcessor from it. Start, progress, completion, readiness, stop and error are
 * broadcast locally with the ACTION_/EXTRA_ constants, while the EventListener and the task's
 * weakly held DownloadCallbacks get direct calls. configure must run before anything else, since
 * every collaborator field is null until then; the plain maps and set are shared without locking,
 * and most public entry points assert the main thread.
 */
package fi.selbenix.editions.internal.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.IOUtils;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.DownloadInfoException;
import fi.selbenix.editions.internal.entitlements.DownloadInfo;
import fi.selbenix.editions.internal.entitlements.EditionsDownloadInfoProvider;
import fi.selbenix.editions.internal.event.AnalyticsEventWriter;
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider;
import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.editions.internal.util.LoadDelegateSupport;
import fi.selbenix.editions.internal.util.NoOpDataProcessor;
import fi.selbenix.maggio.reader.LibraryIssue;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.DownloadErrorException;
import fi.selbenix.maggio.reader.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * A single-element enum, so there is one process-wide instance; its collaborators come from
 * configure and its task and issue maps live as long as the process.
 */
public enum IssueDownloader {
    INSTANCE;

    /**
     * Sent as EXTRA_PROGRESS with the starting broadcast, and with progress broadcasts when the
     * expected byte count is zero or negative.
     */
    private static final int NO_PROGRESS = -1;

    /**
     * Every broadcast below carries EXTRA_UUID with the issue UUID as a string, so receivers can
     * filter by issue.
     */
    public static final String ACTION_DOWNLOAD_STARTING = "fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING";
    public static final String ACTION_DOWNLOAD_PROGRESS_CHANGE = "fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE";
    public static final String ACTION_DOWNLOAD_COMPLETED = "fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED";
    public static final String ACTION_ISSUE_READY = "fi.selbenix.maggio.library.intent.action.ISSUE_READY";
    public static final String ACTION_ERROR = "fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED";
    public static final String ACTION_STOPPED = "fi.selbenix.maggio.library.intent.action.STOPPED";

    /**
     * EXTRA_PROGRESS holds an int percentage or NO_PROGRESS, and the two byte-count extras hold
     * floats. EXTRA_MESSAGE is set only by notifyError(task, ...) and is empty unless the config
     * reports debug.
     */
    public static final String EXTRA_PROGRESS = "fi.selbenix.maggio.library.intent.extra.PROGRESS";
    public static final String EXTRA_PROGRESS_DOWNLOADED_BYTES = "fi.selbenix.maggio.library.intent.extra.PROGRESS_DOWNLOADED_BYTES";
    public static final String EXTRA_PROGRESS_EXPECTED_BYTES = "fi.selbenix.maggio.library.intent.extra.PROGRESS_EXPECTED_BYTES";
    public static final String EXTRA_DOWNLOAD_SPEED_STRING = "fi.selbenix.maggio.library.intent.extra.DOWNLOAD_SPEED_STRING";
    public static final String EXTRA_UUID = "fi.selbenix.maggio.library.intent.extra.UUID";
    public static final String EXTRA_MESSAGE = "fi.selbenix.maggio.library.intent.extra.MESSAGE";
    public static final String EXTRA_PREPARED_FOR_PRESENTATION = "fi.selbenix.maggio.library.intent.extra.PREPARED_FOR_PRESENTATION";

    /**
     * All of these stay null until configure runs.
     */
    private LocalBroadcastManager mBroadcastManager;
    private Context mContext;
    private StorageOption mStorageLocation;
    private ConfigProvider mConfigProvider;
    private EventListener mEventListener;
    private ErrorHandler mErrorHandler;
    private MaggioConfigurator mMaggioConfigurator;
    private OnDiskEditionsProvider mOnDiskEditionsProvider;

    private EditionsDownloadInfoProvider mDownloadInfoProvider;
    /**
     * Holds at most one task per issue. An entry lives from startDownload until notifyIssueReady
     * or cancelDownloadTask removes it, and isIssueDownloading reads only this map.
     */
    private final ConcurrentHashMap<UUID, DownloadTask> mTasks = new ConcurrentHashMap<>();
    /**
     * Time of the last progress broadcast per issue, used for throttling. It is cleared on cancel
     * and on ready, so the next download's first progress event posts at once.
     */
    private final Map<UUID, Long> mLastNotificationPostDates = new HashMap<>();
    /**
     * Caches LibraryIssue objects by UUID, so a later download of the same issue skips loading
     * from disk.
     */
    private final Map<UUID, LibraryIssue> mIssues = new HashMap<>();
    /**
     * Issues whose download-info request is still outstanding. Removing an id here makes the
     * response to that request be ignored when it arrives.
     */
    private final Set<UUID> mIssuesWaitingForDownloadInformation = new HashSet<>();

    private final AnalyticsEventWriter mAnalyticsListener = AnalyticsEventWriter.INSTANCE;

    /**
     * Ad container deletion is posted through this executor so it runs on the UI thread.
     */
    Executor mMainThreadExecutor = ExecutorPool.INSTANCE.getUiExecutor();

    /**
     * Stores every collaborator and looks up the LocalBroadcastManager for the given context;
     * calling it again replaces them all.
     */
    public void configure(final Context context, final StorageOption storageLocation, final ConfigProvider configProvider, final EventListener eventListener, final ErrorHandler errorHandler, final MaggioConfigurator maggioConfigurator, final OnDiskEditionsProvider onDiskEditionsProvider, final EditionsDownloadInfoProvider downloadInfoProvider) {
        mContext = context;
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        mStorageLocation = storageLocation;
        mConfigProvider = configProvider;
        mEventListener = eventListener;
        mErrorHandler = errorHandler;
        mMaggioConfigurator = maggioConfigurator;
        mOnDiskEditionsProvider = onDiskEditionsProvider;
        mDownloadInfoProvider = downloadInfoProvider;
    }

    /**
     * Cancels and deletes every cached issue, then empties the cache. With includeInProgress
     * false, issues still waiting for download info are not cancelled or deleted through Maggio,
     * but they still leave the cache when it is cleared.
     */
    public void deleteAllIssues(boolean includeInProgress) {
        for (final UUID uuid : mIssues.keySet()) {
            if (!includeInProgress && mIssuesWaitingForDownloadInformation.contains(uuid)) {
                continue;
            }
            // Dropping the waiting flag first makes a late download-info response for this issue
            // return early.
            mIssuesWaitingForDownloadInformation.remove(uuid);

            // With a null exception, a live task gets ACTION_STOPPED, onProcessingStopped and a
            // cancelled TRUE callback, and its data is kept; with no task this only logs.
            cancelDownload(uuid, false, null);

            LibraryIssue actualIssue = mIssues.get(uuid);

            if (actualIssue != null) {
                Maggio.getInstance().deleteLibraryIssue(actualIssue);
            }
        }

        mIssues.clear();
    }

    /**
     * Deletes the issue directory in the background when it exists; otherwise completion (which
     * may be null) runs immediately. The ad container is deleted on the UI thread in either case.
     */
    public void cleanIssueDownloadDir(Context context, String issueId, AdManager adManager, IOUtils.DeleteCompletion completion) {
        File downloadDir = DataStorage.issueDownloadDir(context, mStorageLocation, issueId);

        if (downloadDir != null && downloadDir.exists()) {
            IOUtils.deleteDirQuietlyInBackground(downloadDir, completion);
        } else if (completion != null) {
            completion.onDeletionCompleted();
        }

        // The ads path is built from the same download directory, whether or not that directory
        // was found.
        File adsDirectory = new File(downloadDir, "ads");

        mMainThreadExecutor.execute(() -> adManager.deleteContainer(adsDirectory));
    }

    /**
     * Per-request state. mLibraryIssue is set in onLibraryIssue and downloadInfo when the info
     * arrives, so both are null early on. startMillis feeds the duration given to
     * onDownloadCompleted.
     */
    public static class DownloadTask {
        long startMillis;
        UUID issueId;
        /**
         * Held weakly so a task does not keep the caller's callback object alive; every use checks
         * for a cleared reference and logs instead.
         */
        final WeakReference<DownloadCallbacks> listener;
        LibraryIssue mLibraryIssue;
        ContentValues issueValues;
        DownloadInfo downloadInfo;

        public DownloadTask(UUID issueId, ContentValues issueValues, DownloadCallbacks listener) {
            this.startMillis = System.currentTimeMillis();
            this.issueId = issueId;
            this.issueValues = issueValues;
            this.listener = new WeakReference<>(listener);
        }
    }

    /**
     * In onDownloadProcessFinished, cancelled is FALSE with a null exception after the issue
     * becomes ready, FALSE with an exception on failure, and TRUE for a plain cancel.
     */
    public interface DownloadCallbacks {
        void onIssueReady(UUID uuid, Intent readingActivityIntent);
        void onDownloadProcessFinished(UUID uuid, Boolean cancelled, Throwable exception);

        void onIssueDownloadFailedWithNoEntitlements(UUID issueId);
    }

    public interface EventListener {
        void onDownloadCompleted(ContentValues issue, long durationMillis);

        void onDownloadedIssueIsReadyToRead(ContentValues issue);
        void onDownloadBegan(ContentValues issue);
        void onDownloadResumed(ContentValues issue);
        void onDownloadFailed(ContentValues issue);
        void onDownloadCancelled(ContentValues issue);
        void onProcessingStopped(ContentValues issue);

        void onProcessingCompleted(ContentValues issue);
        void onProcessingResumed(ContentValues issue);
    }

    /**
     * dataEncryptionKey decrypts the per-issue key, and dataEncryptionIv is used only when
     * DownloadInfo has no data IV.
     */
    public interface ConfigProvider {
        float issueMaxZoomFactor();
        boolean isDebug();

        String dataEncryptionKey();

        String dataEncryptionIv();
    }

    public interface ErrorHandler {
        public void onIssuePreparationFailed(String issueString, Throwable throwable);
    }

    /**
     * Called at the start of every download request, before any Maggio instance is used.
     */
    public interface MaggioConfigurator {
        void ensureMaggio();
    }

    /**
     * Returns true from the moment a task is registered until it is removed. That span includes
     * waiting for download info and preparing for presentation.
     */
    public boolean isIssueDownloading(final UUID uuid) {
        Assertions.assertMainThread();
        return mTasks.get(uuid) != null;
    }

    /**
     * Cancels any running task with a stop broadcast but no listener callback, then clears on-disk
     * state and the cached LibraryIssue even when no task existed.
     */
    public void deleteIssue(final UUID uuid) {
        Assertions.assertMainThread();

        DownloadTask task = mTasks.get(uuid);

        if(task != null) { cancelDownloadTask(uuid, task, true); }

        deleteLibraryIssue(uuid);
    }

    /**
     * Used when existing issue data cannot be loaded: the old LibraryIssue is discarded and a
     * fresh one is created in the same directory.
     */
    private void deleteIssueDirAndDownload(File fileForIssueDownloadDir, UUID uuid, String issueString, ContentValues values) {
        deleteLibraryIssue(uuid);
        downloadNewIssue(fileForIssueDownloadDir, uuid, issueString, values);
    }

    /**
     * Marks the issue as not on disk, drops any pending download-info wait, and deletes and
     * uncaches the LibraryIssue if one is cached.
     */
    private void deleteLibraryIssue(UUID uuid) {
        mOnDiskEditionsProvider.updateOnDiskStateForIssue(uuid, false, false, null);
        mIssuesWaitingForDownloadInformation.remove(uuid);
        final LibraryIssue libraryIssue = mIssues.get(uuid);
        if(libraryIssue != null) {
            Maggio.getInstance().deleteLibraryIssue(libraryIssue);
            mIssues.remove(uuid);
        }
    }

    /**
     * mkdirs also returns false when the directory already exists, so a failure only warns. The
     * new LibraryIssue is handed to onLibraryIssue, which ignores it unless the task is still
     * registered.
     */
    private void downloadNewIssue(File fileForIssueDownloadDir, UUID uuid, String issueString, ContentValues values) {
        if(!fileForIssueDownloadDir.mkdirs()) {
            Log.warn("Could not create directory: " + fileForIssueDownloadDir);
        }

        onLibraryIssue(uuid, Maggio.getInstance().createLibraryIssue(issueString, fileForIssueDownloadDir), values);
    }

    /**
     * Passes a null exception, so the listener sees cancelled TRUE. When deleteLibraryIssueData is
     * true, the data is removed and onDownloadCancelled fires; otherwise onProcessingStopped
     * fires.
     */
    public void cancelDownload(final UUID uuid, final boolean deleteLibraryIssueData) {
        Assertions.assertMainThread();
        cancelDownload(uuid, deleteLibraryIssueData, null);
    }

    /**
     * Every path ends with a finished callback: cancelled TRUE when no exception is given, otherwise
     * ACTION_ERROR plus cancelled FALSE. When no task exists, the callback is skipped because
     * onDownloadProcessFinished ignores null.
     */
    private void cancelDownload(final UUID uuid, final boolean deleteLibraryIssueData, final Throwable exception) {
        Assertions.assertMainThread();

        // Clears the throttle timestamp so a restarted download posts its first progress event
        // immediately.
        mLastNotificationPostDates.remove(uuid);

        DownloadTask task = mTasks.get(uuid);

        if(task != null) {
            // ACTION_STOPPED goes out only for a plain cancel; the error path broadcasts
            // ACTION_ERROR below instead.
            cancelDownloadTask(uuid, task, exception == null);
            // Runs after cancelDownloadTask has called cancel on the LibraryIssue, so the load is
            // stopped before its data is deleted.
            if(deleteLibraryIssueData) { deleteLibraryIssue(uuid); }

            if(deleteLibraryIssueData) {
                mEventListener.onDownloadCancelled(task.issueValues);
            } else {
                mEventListener.onProcessingStopped(task.issueValues);
            }

        } else {
            Log.warn("could not find task to be cancelled, uri: " + uuid);
        }

        if(exception != null) {
            notifyDownloadError(uuid);
            onDownloadProcessFinished(task, Boolean.FALSE, exception);
        } else {
            onDownloadProcessFinished(task, Boolean.TRUE, null);
        }
    }

    /**
     * Fixed order: drop the info wait, cancel the LibraryIssue, optionally broadcast
     * ACTION_STOPPED, and finally unregister the task.
     */
    private void cancelDownloadTask(UUID uuid, DownloadTask task, boolean notify) {
        mIssuesWaitingForDownloadInformation.remove(uuid);
        cancelDownload(task);
        if(notify) { notifyDownloadStopped(uuid); }

        mTasks.remove(uuid);
    }

    /**
     * listener must be non-null, because the duplicate and not-found paths call it directly
     * instead of going through the weak reference.
     */
    public void download(final UUID uuid, final ContentValues issueValues, final DownloadCallbacks listener) {
        Assertions.assertMainThread();
        mMaggioConfigurator.ensureMaggio();

        Log.debug("uri: " + uuid + ", listener: " + listener);

        final DownloadTask task = mTasks.get(uuid);

        // Only one task per id at a time. A repeat request gets a failure callback on its own
        // listener, and the running download is left alone.
        if (task == null) {
            startDownload(uuid, issueValues, listener);
        } else {
            Log.warn("Issue is already downloading: " + uuid);

            listener.onDownloadProcessFinished(uuid, Boolean.FALSE, new Exception("Issue already being downloaded/processed"));
        }
    }

    /**
     * Skips a null task, which occurs when cancelDownload finds nothing to cancel.
     */
    private void onDownloadProcessFinished(DownloadTask task, Boolean cancelled, Throwable exception) {
        if (task == null) {
            return;
        }
        DownloadCallbacks listener = task.listener.get();
        if (listener != null) {
            Log.debug("notifying onDownloadProcessFinished");
            listener.onDownloadProcessFinished(task.issueId, cancelled, exception);
        } else {
            Log.warn("not notifying about issue ready, listener already released");
        }
    }

    private String getDataEncryptionKey() {
        return mConfigProvider.dataEncryptionKey();
    }

    /**
     * The data IV from DownloadInfo wins. An empty or null value falls back to the configured IV.
     */
    private String getDataEncryptionIv(DownloadInfo downloadInfo) {
        String iv = downloadInfo.getDataIv();
        if(TextUtils.isEmpty(iv)) {
            iv = mConfigProvider.dataEncryptionIv();
        }
        return iv;
    }

    /**
     * ACTION_DOWNLOAD_STARTING is sent before validation, so an issue with empty ContentValues
     * still gets a starting broadcast and then only the "Issue not found" callback, with no task
     * recorded.
     */
    private void startDownload(UUID uuid, ContentValues issueValues, DownloadCallbacks listener) {
        notifyDownloadStarting(uuid);
        if (issueValues.size() > 0) {
            final DownloadTask task = new DownloadTask(uuid, issueValues, listener);
            mTasks.put(uuid, task);
            submitDownload(task);
        } else {
            Log.error("no such issue to download, uri: " + uuid);
            listener.onDownloadProcessFinished(uuid, Boolean.FALSE, new Exception("Issue not found"));
        }
    }

    /**
     * Four cases. If the directory exists and the issue is cached, the issue is reused. If the
     * directory exists but nothing is cached, the issue is loaded from disk asynchronously. If the
     * directory is missing but the issue is cached, the directory is recreated and the issue
     * reused. Otherwise a new LibraryIssue is created. Every successful path ends in
     * onLibraryIssue.
     */
    private void submitDownload(final DownloadTask task) {
        final UUID uuid = task.issueId;
        ContentValues values = task.issueValues;
        // Maggio identifies the issue by this guid, while the UUID names the download directory.
        final String guid = values.getAsString("guid");
        final File fileForIssueDownloadDir = DataStorage.issueDownloadDir(mContext, mStorageLocation, uuid.toString());
        LibraryIssue libraryIssue = mIssues.get(uuid);

        if (fileForIssueDownloadDir != null && fileForIssueDownloadDir.exists()) {
            Log.debug("loading libraryIssue from existing data");

            if (libraryIssue != null) {
                onLibraryIssue(uuid, libraryIssue, values);
            } else {
                // If loading fails, the data is wiped and a fresh issue started in the same
                // directory. The listener is also told the process finished with cancelled FALSE
                // and the exception, but the task stays registered, so the fresh issue still goes
                // through onLibraryIssue.
                Maggio.getInstance().loadLibraryIssue(guid, fileForIssueDownloadDir, new Maggio.LibraryIssueAdditionListener() {
                    @Override
                    public void onLoadedLibraryIssue(Maggio maggio, LibraryIssue loadedLibraryIssue, File file) {
                        onLibraryIssue(uuid, loadedLibraryIssue, values);
                    }

                    @Override
                    public void onFailedLoadingLibraryIssue(Maggio maggio, String issueString, File file, Exception e) {
                        Log.error("issueID: " + issueString + ", filePath: " + file, e);
                        deleteIssueDirAndDownload(fileForIssueDownloadDir, uuid, guid, values);
                        mEventListener.onDownloadFailed(task.issueValues);
                        onDownloadProcessFinished(task, Boolean.FALSE, e);
                    }
                });
                return;
            }
        } else {
            Log.debug("no previous issue directory, create");
            // A cached issue whose directory has vanished gets the directory recreated and keeps
            // its in-memory object.
            if (libraryIssue != null && fileForIssueDownloadDir != null) {
                if(!fileForIssueDownloadDir.mkdirs()) {
                    Log.warn("Could not create directory: " + fileForIssueDownloadDir);
                }

                onLibraryIssue(uuid, libraryIssue, values);
            } else {
                downloadNewIssue(fileForIssueDownloadDir, uuid, guid, values);
            }
        }
    }

    /**
     * Central dispatcher. It ignores the issue if the task was removed meanwhile, caches the
     * issue, installs the load delegate, and then picks exactly one action from the issue's state.
     */
    private void onLibraryIssue(final UUID issueId, LibraryIssue mLibraryIssue, ContentValues issueValues) {
        Log.debug("onLibraryIssue: " + mLibraryIssue + ", values: " + issueValues);

        final DownloadTask task = mTasks.get(issueId);
        if (task == null) {
            Log.warn("libraryIssue received but task already removed, issueUri: " + issueId);
            return;
        }

        // An already cached instance is kept in the cache, even though the task and delegate below
        // use the instance passed in.
        if(!mIssues.containsKey(issueId)) {
            mIssues.put(issueId, mLibraryIssue);
        }

        task.mLibraryIssue = mLibraryIssue;

        String issueString = issueId.toString();

        // Recomputed so the FileNotFoundException recovery below can rebuild the issue in the same
        // directory.
        final File issueDownloadDir = DataStorage.issueDownloadDir(mContext, mStorageLocation, issueString);

        // The delegate captures this task, so its callbacks refer to this request even after the
        // task leaves mTasks.
        mLibraryIssue.setLoadDelegate(new LoadDelegateSupport() {
            @Override
            public void libraryIssueStartedDownload(LibraryIssue libraryIssue) {
                Log.debug("libraryIssueStartedDownload");
                mEventListener.onDownloadBegan(task.issueValues);
            }

            @Override
            public void libraryIssueResumedDownload(LibraryIssue libraryIssue) {
                mEventListener.onDownloadResumed(task.issueValues);
            }

            @Override
            public void libraryIssueDownloadProgressed(LibraryIssue libraryIssue, long downloadedBytes, long expectedBytes) {
                notifyDownloadProgressed(issueId, downloadedBytes, expectedBytes, libraryIssue.getLoadState().getCurrentDownloadSpeed(), libraryIssue.isPreparedForPresentation());
            }

            @Override
            public void libraryIssueFinishedProcessing(LibraryIssue libraryIssue) {
                mEventListener.onProcessingCompleted(task.issueValues);
            }

            @Override
            public void libraryIssueLoadFailed(LibraryIssue libraryIssue, Exception exception) {
                // A FileNotFoundException cause means the on-disk data is gone: the issue is
                // rebuilt and processing restarts, and the early return skips the error broadcast
                // below.
                if (exception != null && exception.getCause() instanceof FileNotFoundException) {
                    deleteIssueDirAndDownload(issueDownloadDir, issueId, issueString, issueValues);
                    return;
                } else if ((libraryIssue.getLoadState() != null && !libraryIssue.getLoadState().isDoneDownloading())) {
                    Log.error("libraryIssueLoadFailed, not downloaded, deleting data, libraryIssue: " + libraryIssue + ", " + exception);
                    boolean deleteData = !(exception instanceof DownloadErrorException);
                    cancelDownload(issueId, deleteData, exception);
                } else {
                    Log.warn("libraryIssueLoadFailed, already downloaded, ignoring error, libraryIssue: " + libraryIssue, exception);
                    // cancelDownload reports failure only when given a non-null exception, so one
                    // is made up here to make sure the listener sees cancelled FALSE.
                    Exception ex = exception != null ? exception : new Exception("Issue already downloaded");
                    cancelDownload(issueId, false, ex);
                }
                // Sent after cancelDownload, which has already broadcast ACTION_ERROR, so
                // receivers get a second ACTION_ERROR for the same failure, this one carrying
                // EXTRA_MESSAGE.
                notifyError(task, exception);
            }

            @Override
            public DataProcessor dataProcessorForLibraryIssue(LibraryIssue libraryIssue, boolean metadata) {
                if (task.downloadInfo == null) {
                    return NoOpDataProcessor.INSTANCE;
                } else {
                    final String decryptKey = task.downloadInfo.getDecryptKey();
                    final String dataDecryptIV = task.downloadInfo.getIv();
                    // The literal string "null" is treated the same as a missing IV.
                    if (TextUtils.isEmpty(dataDecryptIV) || dataDecryptIV.equals("null")) {
                        final String dataEncryptionIv = getDataEncryptionIv(task.downloadInfo);
                        if (TextUtils.isEmpty(dataEncryptionIv) || dataEncryptionIv.equals("null")) {
                            throw new IllegalStateException("no dataEncryptionIV in who-am-i data");
                        }

                        // Here the issue key is used as-is and only the data IV is required; an
                        // empty key is not checked on this path.
                        return CryptorDataProcessor.newAESNoPaddingDecryptor(dataEncryptionIv, decryptKey);
                    } else {
                        if (TextUtils.isEmpty(decryptKey) || TextUtils.isEmpty(dataDecryptIV)) {
                            throw new IllegalStateException("no encryption keys in issue data");
                        }

                        // This path needs the issue key, the issue IV, the configured key and a
                        // data IV, and throws if any is empty.
                        final String whoAmIKey = getDataEncryptionKey();
                        final String whoAmIIV = getDataEncryptionIv(task.downloadInfo);
                        if (TextUtils.isEmpty(whoAmIIV) || TextUtils.isEmpty(whoAmIKey)) {
                            throw new IllegalStateException("no encryption keys in who-am-i data");
                        }

                        // The issue key is itself encrypted and is decrypted with the who-am-i key first
                        final byte[] decryptedKeyHex = StringUtils.decryptBytes(StringUtils.hexStringToByteArray(decryptKey), whoAmIKey, dataDecryptIV);
                        // The data decryptor uses the data IV, while the issue IV was only used to
                        // unwrap the key.
                        return CryptorDataProcessor.newAESNoPaddingDecryptor(whoAmIIV, StringUtils.byteArrayToHexString(decryptedKeyHex));
                    }
                }
            }

            @Override
            public void libraryIssueDownloadCompleted(LibraryIssue libraryIssue) {
                notifyDownloadCompleted(issueId);
            }

            @Override
            public void libraryIssueReadyForPresentationPreparation(LibraryIssue libraryIssue) {
                mOnDiskEditionsProvider.updateOnDiskStateForIssue(issueId, true, true, new Date());
                startPreparingForPresentation(task, issueId, libraryIssue);
            }
        });

        // The checks run in a fixed priority order, and only the first matching state acts. A
        // LibraryIssue that is already loading counts as an error.
        if (mLibraryIssue.isPreparedForPresentation()) {
            Log.debug("onLibraryIssue: isPreparedForPresentation == true");
            notifyIssueReady(issueId, mLibraryIssue);

        } else if (mLibraryIssue.isReadyToBePreparedForPresentation()) {
            Log.debug("onLibraryIssue: isReadyToBePreparedForPresentation");
            startPreparingForPresentation(task, issueId, mLibraryIssue);

        } else if (mLibraryIssue.isLoading()) {
            Log.error("onLibraryIssue: other state, libraryIssue: " + mLibraryIssue);
            // handleIssueOpeningError broadcasts ACTION_ERROR and cancels the LibraryIssue,
            // without removing the task or calling the listener.
            handleIssueOpeningError(task);

        } else if(mLibraryIssue.isDownloadStartable()) {
            // The private task overload, not the UUID one; both this branch and the next fetch
            // download info first.
            startDownload(task);
        } else if (mLibraryIssue.isDownloadContinuable()) {
            continueDownload(task);
        } else if (mLibraryIssue.isProcessingContinuable()) {
            // Resuming processing needs no download info, so the issue continues at once.
            mLibraryIssue.continueProcessing();
            mEventListener.onProcessingResumed(task.issueValues);
        } else {
            Log.error("no options to process libraryIssue: " + mLibraryIssue);
            handleIssueOpeningError(task);
        }
    }

    private void startDownload(DownloadTask task) {
        download(task, false);
    }

    private void continueDownload(DownloadTask task) {
        download(task, true);
    }

    /**
     * Download info is fetched even for a resume, because task.downloadInfo is what
     * dataProcessorForLibraryIssue uses to build the decryptor.
     */
    private void download(DownloadTask task, boolean downloadContinuable) {
        ContentValues values = task.issueValues;
        LibraryIssue libraryIssue = task.mLibraryIssue;

        if (mDownloadInfoProvider != null) {
            final String guid = values.getAsString("guid");
            // A missing is_available_free value counts as false.
            boolean availableFree = values.get("is_available_free") != null ? values.getAsBoolean("is_available_free") : false;

            // The flag is set before the request, so a cancel or delete in the meantime can mark
            // the response as stale.
            mIssuesWaitingForDownloadInformation.add(task.issueId);
            mDownloadInfoProvider.downloadInfo(guid, availableFree).subscribe((downloadInfo, exception) -> {
                // A response for an issue no longer waiting, because it was cancelled, deleted or
                // cleared, is dropped without side effects.
                if (!mIssuesWaitingForDownloadInformation.contains(task.issueId)) {
                    return;
                }
                mIssuesWaitingForDownloadInformation.remove(task.issueId);

                if (downloadInfo != null) {
                    task.downloadInfo = downloadInfo;
                    if(downloadContinuable) {
                        libraryIssue.continueDownload();
                    } else {
                        libraryIssue.startDownload(downloadInfo.getArchiveUrl(), downloadInfo.getMetadataUrl(), downloadInfo.getArchiveVersion(), downloadInfo.getMetadataVersion(), downloadInfo.getVariantName(), true);
                    }
                } else {
                    Log.warn(exception);

                    // Failing to get download info counts as an error: the task is removed,
                    // ACTION_ERROR is broadcast, the listener hears cancelled FALSE, and the issue's
                    // local data is deleted.
                    cancelDownload(task.issueId, true, exception);

                    // For entitlement or token failures, the listener gets
                    // onIssueDownloadFailedWithNoEntitlements after it has already received the
                    // finished callback from cancelDownload.
                    if(exception instanceof DownloadInfoException.NoEntitlements ||
                            exception instanceof DownloadInfoException.InvalidEntitlements ||
                            exception instanceof DownloadInfoException.EntitlementsExpired ||
                            exception instanceof DownloadInfoException.NoToken
                    ) {
                        DownloadCallbacks listener = task.listener.get();
                        if (listener != null) {
                            Log.debug("notifying onIssueDownloadFailedWithNoEntitlements");
                            listener.onIssueDownloadFailedWithNoEntitlements(task.issueId);
                        } else {
                            Log.warn("not notifying about issue ready, listener already released");
                        }
                    }
                }
            });
        } else {
            Log.error("download info provider not set!");

            // Without a provider, the request fails at once through the error path and the issue's
            // data is deleted.
            cancelDownload(task.issueId, true, new Exception("Download info provider has not been set"));
        }
    }

    /**
     * The zoom factor is applied before preparation. Success leads to notifyIssueReady. Failure
     * reports to the error handler, broadcasts ACTION_ERROR with a message, and then cancels with
     * data deletion.
     */
    private void startPreparingForPresentation(final DownloadTask task, final UUID issueId, LibraryIssue libraryIssue) {
        Log.verbose("startPreparingForPresentation, uri: " + issueId);

        libraryIssue.setCustomMaximumZoomFactor(mConfigProvider.issueMaxZoomFactor());

        libraryIssue.startPreparingForPresentation(new LibraryIssue.PreparationListener() {
            @Override
            public void onLibraryIssuePrepared(LibraryIssue libraryIssue) {
                notifyIssueReady(issueId, libraryIssue);
            }

            @Override
            public void onLibraryIssuePreparationFailed(LibraryIssue libraryIssue, Exception e) {
                mErrorHandler.onIssuePreparationFailed("libraryIssue: " + libraryIssue, e);

                notifyError(task, e);
                cancelDownload(issueId, true, e);
            }
        });
    }

    /**
     * Progress for an issue without a task is dropped. Example of the 250 ms throttle: a first
     * event at time 1000 has no stored time, so 1000 - 0 ≥ 250 and it posts. An event at 1200
     * gives 200 and is skipped. An event at 1260 gives 260 and posts.
     */
    private void notifyDownloadProgressed(final UUID uuid, long downloaded, long expected, double downloadSpeedBytesPerSecond, boolean preparedForPresentation) {
        final DownloadTask task = mTasks.get(uuid);
        if (task == null) {
            return;
        }

        // Do not post progress broadcasts more often than every 250 ms.
        final boolean hasExpectedBytes = expected > 0;
        // A missing entry counts as time 0, so the first event for an issue always posts.
        long previousNotificationPostDate = mLastNotificationPostDates.containsKey(uuid) ? mLastNotificationPostDates.get(uuid) : 0;
        long currentTime = System.currentTimeMillis();
        if ((currentTime - previousNotificationPostDate) >= 250) {
            postDownloadProgressBroadcast(uuid, downloaded, expected, downloadSpeedBytesPerSecond, preparedForPresentation, hasExpectedBytes);
            mLastNotificationPostDates.put(uuid, currentTime);
        }
    }

    /**
     * Example: 512000 B/s is 500 kB per second and gives "500 kB/s". 3145728 B/s is 3072 kB per
     * second, which is above 1024, and gives "3.0 MB/s". Exactly 1048576 B/s is 1024 kB per
     * second, not above 1024, and gives "1024 kB/s". Zero or a negative speed gives an empty
     * string.
     */
    private static String getDownloadSpeedString(double downloadSpeedBytesPerSecond) {
        if(downloadSpeedBytesPerSecond > 0) {
            double downloadSpeedKilobytesPerSecond = downloadSpeedBytesPerSecond / 1024;
            if(downloadSpeedKilobytesPerSecond > 1024) {
                double downloadSpeedMegabytesPerSecond = downloadSpeedKilobytesPerSecond / 1024;
                return String.format(Locale.US,"%.1f", downloadSpeedMegabytesPerSecond) + " MB/s";
            } else {
                return String.format(Locale.US,"%.0f", downloadSpeedKilobytesPerSecond) + " kB/s";
            }
        } else {
            return "";
        }
    }

    /**
     * The long byte counts become floats at the call. Example: 2500000 of 10000000 gives 100 ×
     * 0.25 = 25. The int cast truncates, so 99.9 becomes 99.
     */
    private void postDownloadProgressBroadcast(UUID uuid, float downloadedBytes, float expectedBytes, double downloadSpeedBytesPerSecond, boolean preparedForPresentation, boolean hasExpectedBytes) {
        Log.verbose("");
        final Intent i = new Intent(ACTION_DOWNLOAD_PROGRESS_CHANGE);
        // The percentage is computed only when the caller saw a positive expected size; otherwise
        // NO_PROGRESS is sent.
        i.putExtra(EXTRA_PROGRESS, hasExpectedBytes ? (int) (100 * (downloadedBytes / expectedBytes)) : NO_PROGRESS);
        i.putExtra(EXTRA_PROGRESS_DOWNLOADED_BYTES, downloadedBytes);
        i.putExtra(EXTRA_PROGRESS_EXPECTED_BYTES, expectedBytes);
        i.putExtra(EXTRA_UUID, uuid.toString());
        i.putExtra(EXTRA_DOWNLOAD_SPEED_STRING, getDownloadSpeedString(downloadSpeedBytesPerSecond));
        i.putExtra(EXTRA_PREPARED_FOR_PRESENTATION, preparedForPresentation);

        mBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent for every request, before the task exists, with NO_PROGRESS since nothing is known yet.
     */
    private void notifyDownloadStarting(final UUID uuid) {
        Log.debug("");
        final Intent i = new Intent(ACTION_DOWNLOAD_STARTING)
                .putExtra(EXTRA_UUID, uuid.toString())
                .putExtra(EXTRA_PROGRESS, NO_PROGRESS);
        mBroadcastManager.sendBroadcast(i);
    }

    /**
     * Success path: record the analytics event, mark the issue on disk, broadcast
     * ACTION_ISSUE_READY, then call the listener. The task is removed even if the listener is
     * gone. Without a task, only a warning is logged.
     */
    private void notifyIssueReady(final UUID uuid, final LibraryIssue mLibraryIssue) {
        Log.debug("notifyIssueReady for " + uuid);
        mLastNotificationPostDates.remove(uuid);

        final DownloadTask task = mTasks.get(uuid);

        if (task != null) {
            writeEventIssueReady(task.issueValues);
            // Set here as well because an issue that was already prepared reaches this method
            // without going through startPreparingForPresentation.
            mLibraryIssue.setCustomMaximumZoomFactor(mConfigProvider.issueMaxZoomFactor());

            mOnDiskEditionsProvider.updateOnDiskStateForIssue(uuid, true, true, new Date());

            Log.debug("sending issue ready broadcast");
            final Intent i = new Intent(ACTION_ISSUE_READY)
                    .putExtra(EXTRA_UUID, task.issueId.toString());
            mBroadcastManager.sendBroadcast(i);

            DownloadCallbacks callback = task.listener.get();
            if (callback != null) {
                Log.debug("notifying onIssueReady ");
                callback.onIssueReady(uuid, mLibraryIssue.intentForReadingActivity(mContext, mAnalyticsListener));

                Log.debug("notifying onDownloadProcessFinished");
                // cancelled FALSE with a null exception is how success is reported to the
                // listener.
                callback.onDownloadProcessFinished(uuid, Boolean.FALSE, null);
            } else {
                Log.warn("not notifying about issue ready, listener already released");
            }

            mTasks.remove(uuid);
        } else {
            Log.warn("there was no task for uri: " + uuid);
        }
    }

    /**
     * Sends ACTION_DOWNLOAD_COMPLETED only. The task stays registered until the issue is ready or
     * cancelled.
     */
    private void notifyDownloadCompleted(final UUID uuid) {
        Log.debug("download completed for: " + uuid);
        final DownloadTask task = mTasks.get(uuid);
        if (task == null) {
            Log.warn("there was no task for uri: " + uuid);
            return;
        }

        writeEventDownloadCompleted(task);

        final Intent i = new Intent(ACTION_DOWNLOAD_COMPLETED)
                .putExtra(EXTRA_UUID, task.issueId.toString());
        mBroadcastManager.sendBroadcast(i);
    }

    /**
     * The exception text goes into the broadcast only in debug builds of the config, and a null
     * exception gives an empty message.
     */
    private void notifyError(DownloadTask task, Exception exception) {
        String message = mConfigProvider.isDebug() && exception != null ? " (" + exception.toString() + ")" : "";
        notifyError(task, message);
    }

    private void notifyError(DownloadTask task, String message) {
        Log.debug("");
        final Intent i = new Intent(ACTION_ERROR)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_UUID, task.issueId.toString());
        mBroadcastManager.sendBroadcast(i);
    }

    /**
     * An error broadcast without EXTRA_MESSAGE, used by the cancelDownload error path.
     */
    private void notifyDownloadError(UUID uuid) {
        Log.debug("");
        final Intent i = new Intent(ACTION_ERROR)
                .putExtra(EXTRA_UUID, uuid.toString());
        mBroadcastManager.sendBroadcast(i);
    }

    private void notifyDownloadStopped(UUID uuid) {
        Log.debug("");
        final Intent i = new Intent(ACTION_STOPPED)
                .putExtra(EXTRA_UUID, uuid.toString());
        mBroadcastManager.sendBroadcast(i);
    }

    /**
     * Handles a task that has no LibraryIssue yet. A failing cancel is only logged, so callers
     * still unregister the task afterwards.
     */
    private static void cancelDownload(DownloadTask task) {
        final LibraryIssue libraryIssue = task.mLibraryIssue;
        if (libraryIssue != null) {
            try {
                libraryIssue.cancel();
            } catch (Exception e) {
                Log.error("unexpected error while cancelling LibraryIssue", e);
            }
        }
    }

    /**
     * Called with a null exception, so the broadcast message is empty.
     */
    private void handleIssueOpeningError(final DownloadTask task) {
        notifyError(task, (Exception)null);
        cancelDownload(task);
    }

    /**
     * The duration covers everything since the task was created, including the wait for download
     * info.
     */
    private void writeEventDownloadCompleted(DownloadTask task) {
        mEventListener.onDownloadCompleted(task.issueValues, System.currentTimeMillis() - task.startMillis);
    }

    private void writeEventIssueReady(ContentValues issueValues) {
        mEventListener.onDownloadedIssueIsReadyToRead(issueValues);
    }
}
