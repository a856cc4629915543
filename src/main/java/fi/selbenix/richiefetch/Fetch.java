/*
 * Downloads a manifest and the files it lists into caller-chosen folders, and records manifests in
 * a registry persisted to Registry.store under the base directory. Construction builds the
 * registry, the folder paths and a chain of download factories. In that chain each file gets a
 * random temp path and passes through a deduplicating layer over DownloadedFiles, then a disk
 * check against the registry, then a per-hash partial download. Every public start method wraps
 * its manifest source in a ManifestProvider and hands it to startDownload, which tracks each
 * Download with a token. When the last tracked download completes, a delayed job empties the temp
 * and partial-download folders.
 */
package fi.selbenix.richiefetch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.AppdataNetworking;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.async.RunnableHandlerQueue;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePathFactory;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.download.DeduplicationDownloader;
import fi.selbenix.richiefetch.download.DiskCheckingFileDownloadFactory;
import fi.selbenix.richiefetch.download.Download;
import fi.selbenix.richiefetch.download.DownloadSession;
import fi.selbenix.richiefetch.download.FileDownloadFactory;
import fi.selbenix.richiefetch.download.IFileDownload;
import fi.selbenix.richiefetch.download.IFileDownloadFactory;
import fi.selbenix.richiefetch.download.IManifestFileDownloadFactory;
import fi.selbenix.richiefetch.download.ManifestDelegateProvider;
import fi.selbenix.richiefetch.download.ManifestDownload;
import fi.selbenix.richiefetch.download.ManifestFileDownload;
import fi.selbenix.richiefetch.download.ManifestProvider;
import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

public class Fetch {
    private final File mBaseDir;
    private final File mTempDir;
    private final AppdataNetworking mAppdataNetworking;
    /**
     * Runs the file moves and deletions of every download layer and of the clean-up job.
     */
    private final Executor mFileSystemExecutor;
    /**
     * Shared by all download layers for delivering their callbacks.
     */
    private final RunnableQueue mCallbackQueue;
    private final RunnableQueue mBackgroundQueue;
    /**
     * Used only to delay the folder clean-up after the last download completes.
     */
    private final RunnableQueue mCleanUpQueue;
    /**
     * Null unless injected through the second constructor, in which case getFileDownloadFactory
     * builds a default.
     */
    private IFileDownloadFactory mFileDownloadFactory;

    private ManifestRegistry mRegistry;

    private IManifestFileDownloadFactory mDeduplicationDownloader;

    private File mDownloadedFilesDir;
    private File mPartialDownloadDir;

    /**
     * Holds one token per Download that has started and not yet completed, and is guarded by this
     * object's monitor.
     */
    private final List<UUID> mDownloadTokens = new ArrayList<>();

    public Fetch(@NonNull File baseDir,
                 @NonNull File tempDir,
                 @NonNull AppdataNetworking appdataNetworking) {
        mBaseDir = baseDir;
        mTempDir = tempDir;
        // Needs only mBaseDir, so it must follow that assignment.
        initRegistry();
        mAppdataNetworking = appdataNetworking;
        mFileSystemExecutor = ExecutorPool.INSTANCE.getFsExecutor();
        mCallbackQueue = new RunnableHandlerQueue().newQueue();
        mBackgroundQueue = new RunnableHandlerQueue().newQueue();
        mCleanUpQueue = new RunnableHandlerQueue().newQueue();

        // Must run before initDownloaders, which reads mDownloadedFilesDir immediately.
        initFolders();
        initDownloaders();
    }

    /**
     * Removes the children of the folder but keeps the folder itself, and does nothing if the path
     * is not a directory. A failed deletion is logged and the loop moves on to the next entry.
     */
    private static void deleteFolderContent(@NonNull File folder) {
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            for (File deletedFile : files) {
                if (deletedFile.isDirectory()) {
                    if (!Helpers.deleteDirectory(deletedFile)) {
                        Log.error("error deleting : " + deletedFile.getAbsolutePath());
                    }
                } else {
                    if (!deletedFile.delete()) {
                        Log.error("error deleting : " + deletedFile.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Without an injected factory a new FileDownloadFactory on mBackgroundQueue is built on every
     * call, so the manifest-download path and the file chain each get their own instance.
     */
    private IFileDownloadFactory getFileDownloadFactory() {
        if (mFileDownloadFactory != null) {
            return mFileDownloadFactory;
        }

        return new FileDownloadFactory(mAppdataNetworking, mBackgroundQueue);
    }

    /**
     * Lets callers supply the executor, all three queues and optionally the file download factory
     * in place of the shared defaults.
     */
    public Fetch(@NonNull File baseDir,
          @NonNull File tempDir,
          @NonNull AppdataNetworking appdataNetworking,
          @NonNull Executor fileSystemExecutor,
          @NonNull RunnableQueue callbackQueue,
          @NonNull RunnableQueue backgroundQueue,
          @NonNull RunnableQueue cleanUpQueue,
          @Nullable IFileDownloadFactory fileDownloadFactory) {
        mBaseDir = baseDir;
        mTempDir = tempDir;
        initRegistry();
        mAppdataNetworking = appdataNetworking;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
        mBackgroundQueue = backgroundQueue;
        mCleanUpQueue = cleanUpQueue;
        mFileDownloadFactory = fileDownloadFactory;

        initFolders();
        initDownloaders();
    }

    private void initDownloaders() {
        final IFileDownloadFactory fileDownloader = getFileDownloadFactory();
        // The innermost layer downloads a single file into PartiallyDownloadedFiles, named by
        // its hash.
        IManifestFileDownloadFactory downloadFactory = (url, hashId, fileSize, destinationPath, allowsCellularAccess) -> new ManifestFileDownload(destinationPath,
                new File(mPartialDownloadDir, hashId).getAbsolutePath(),
                fileSize,
                () -> fileDownloader.getFileDownload(url, new File(mPartialDownloadDir, hashId).getAbsolutePath(), allowsCellularAccess),
                mFileSystemExecutor,
                mCallbackQueue);

        // Wraps the per-hash layer with a check against the registry, using the file-system
        // executor and callback queue.
        DiskCheckingFileDownloadFactory diskCheckingFileDownloadFactory = new DiskCheckingFileDownloadFactory(downloadFactory,
                mRegistry,
                mFileSystemExecutor,
                mCallbackQueue);

        // Wraps the disk-checking layer and is given the DownloadedFiles folder as its storage
        // path.
        DeduplicationDownloader downloader =
                new DeduplicationDownloader(
                        diskCheckingFileDownloadFactory,
                        mDownloadedFilesDir.getAbsolutePath(),
                        mFileSystemExecutor,
                        mCallbackQueue);

        // The outermost factory handed to every DownloadSession. Each request gets its own random
        // path in mTempDir for the deduplicating downloader to write to, and ManifestFileDownload
        // is given that path together with the final destination path.
        mDeduplicationDownloader = (url, hashId, fileSize, destinationPath, allowsCellularAccess) -> {
            String requestPath = new File(mTempDir, UUID.randomUUID().toString()).getAbsolutePath();
            return new ManifestFileDownload(destinationPath,
                requestPath,
                fileSize,
                () -> downloader.getFileDownload(url, hashId, fileSize, requestPath, allowsCellularAccess),
                mFileSystemExecutor,
                mCallbackQueue);
        };
    }

    /**
     * Only builds paths and creates no directories.
     */
    private void initFolders() {
        mDownloadedFilesDir = new File(mBaseDir, "DownloadedFiles");
        mPartialDownloadDir = new File(mBaseDir, "PartiallyDownloadedFiles");
    }

    /**
     * The registry store and relative paths are both rooted at mBaseDir.
     */
    private void initRegistry() {
        AtomicFileDataStore atomicFileDataStore =
                new AtomicFileDataStore(new File(mBaseDir, "Registry.store"));
        RelativePathFactory relativePathFactory = new RelativePathFactory(mBaseDir.getAbsolutePath());

        mRegistry = new ManifestRegistry(atomicFileDataStore, relativePathFactory);
    }

    /**
     * Synchronized on this, as are the token addition in startDownload and the clean-up job, so
     * the token list cannot change between the emptiness check and the deletions. Example: with A
     * and B running, A's completion leaves B and posts nothing, and B's completion empties the
     * list and posts the job.
     */
    private synchronized void onCompleteDownload(@NonNull UUID token) {
        mDownloadTokens.remove(token);

        // The clean-up is scheduled after 10 * 60 * 1000 ms, which is ten minutes, and the
        // deletion itself runs on the file-system executor. It is skipped when new downloads have
        // started in the meantime.
        if (mDownloadTokens.isEmpty()) {
            //Need to do some clean-up
            mCleanUpQueue.postDelayed(10 * 60 * 1000,
                    () -> mFileSystemExecutor.execute(() -> {
                        synchronized (Fetch.this) {
                            if (!mDownloadTokens.isEmpty()) {
                                return;
                            }
                            deleteFolderContent(mTempDir);
                            deleteFolderContent(mPartialDownloadDir);
                        }
                    }));
        }
    }

    private Download startDownload(@NonNull ManifestProvider manifestProvider,
                                   @NonNull String filesDestinationFolderPath,
                                   @NonNull Download.DownloadDelegate delegate,
                                   boolean allowCellularDownload) {
        // Each download gets its own session over the shared outermost factory, with the caller's
        // destination folder and cellular setting.
        DownloadSession downloadSession =
                new DownloadSession(mDeduplicationDownloader,
                        filesDestinationFolderPath,
                        allowCellularDownload);

        // The token is added before start, so a completion callback that runs from inside start
        // can still find and remove it.
        UUID token = UUID.randomUUID();
        synchronized (this) {
            mDownloadTokens.add(token);
        }

        // The completion callback releases the token and may schedule the clean-up.
        Download download = new Download(manifestProvider,
                downloadSession,
                () -> onCompleteDownload(token));

        download.start(delegate);

        return download;
    }

    /**
     * Same as the overload below with cellular downloads disallowed.
     */
    public Download startDownloadingManifest(@NonNull final Manifest manifest,
                                             @NonNull String filesDestinationFolderPath,
                                             @NonNull Download.DownloadDelegate delegate) {

        return startDownloadingManifest(manifest, filesDestinationFolderPath, delegate, false);
    }

    public Download startDownloadingManifest(@NonNull final Manifest manifest,
                                             @NonNull String filesDestinationFolderPath,
                                             @NonNull Download.DownloadDelegate delegate,
                                             boolean allowCellularDownload) {

        // Provides an already-parsed manifest, and start registers it in the registry as ephemeral
        // for the destination folder and then completes with success at once.
        ManifestDelegateProvider.Delegate manifestDelegate = new ManifestDelegateProvider.Delegate() {
            private boolean mCancelled;

            @Override
            public void start(@NonNull ManifestProvider.Completion completion) {
                // After cancel, start returns without calling the completion.
                if (mCancelled) {
                    return;
                }

                mRegistry.registerEphemeralManifest(manifest, filesDestinationFolderPath);
                completion.onComplete(manifest, true);
            }

            @Override
            public void cancel() {
                mCancelled = true;
            }
        };

        return startDownload(new ManifestDelegateProvider(manifestDelegate),
                filesDestinationFolderPath,
                delegate,
                allowCellularDownload);
    }

    /**
     * Same as the overload below with cellular downloads disallowed.
     */
    public Download startDownloadingManifest(@NonNull final String manifestUrl,
                                             @NonNull String manifestFilePath,
                                             @NonNull String filesDestinationFolderPath,
                                             @NonNull Download.DownloadDelegate delegate) {
        return startDownloadingManifest(manifestUrl, manifestFilePath, filesDestinationFolderPath, delegate, false);
    }

    public Download startDownloadingManifest(@NonNull final String manifestUrl,
                                             @NonNull String manifestFilePath,
                                             @NonNull String filesDestinationFolderPath,
                                             @NonNull Download.DownloadDelegate delegate,
                                             boolean allowCellularDownload) {
        // The manifest is first fetched to a random path in mTempDir, which the clean-up job later
        // empties.
        IFileDownload download =
                getFileDownloadFactory().getFileDownload(
                        manifestUrl,
                        new File(mTempDir, UUID.randomUUID().toString()).getAbsolutePath(),
                        allowCellularDownload);

        // Returns null when the factory gives no download, so callers must handle a null result
        // and no token is taken.
        if (download == null) {
            return null;
        }

        final ManifestDownload manifestDownload =
                new ManifestDownload(download,
                        manifestUrl,
                        manifestFilePath,
                        mFileSystemExecutor,
                        mCallbackQueue);

        ManifestProvider manifestProvider = new ManifestProvider() {
            @Override
            public void start(@NonNull Completion completion) {
                manifestDownload.start((manifest, success) -> {
                    // The manifest is registered from its saved path before the completion runs,
                    // so the registry already holds it when the file downloads begin. On failure
                    // nothing is registered and the failure is passed on.
                    if (success) {
                        mRegistry.registerManifestFromPath(manifestFilePath,
                                filesDestinationFolderPath);
                    }

                    completion.onComplete(manifest, success);
                });
            }

            @Override
            public void cancel() {
                // Cancelling forwards to the manifest download, and its effect on a completion
                // already in progress is left to ManifestDownload.
                manifestDownload.cancel();
            }
        };

        return startDownload(manifestProvider,
                filesDestinationFolderPath,
                delegate,
                allowCellularDownload);
    }
}
