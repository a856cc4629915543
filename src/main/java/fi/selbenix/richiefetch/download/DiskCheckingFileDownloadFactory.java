/*
 * Every call makes a fresh DiskCheckingManifestDownload for one manifest file. It is given the
 * registry's local paths for the hash, the destination, and a fallback download built from the
 * given factory, along with the executor and callback queue. The fallback is built at this point
 * even when a local copy will later be used. This factory only assembles these parts: the disk
 * check and the fallback run inside the returned download.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.manifest.ManifestRegistry;

import java.util.concurrent.Executor;

/**
 * Downloads that first look for a copy of the file (same hash) where the registry says earlier
 * manifests put it, and fall back to the given factory's download.
 */
public class DiskCheckingFileDownloadFactory implements IManifestFileDownloadFactory {
    /**
     * The factory for the download that is used when no local copy serves.
     */
    private final IManifestFileDownloadFactory mFallbackFactory;
    private final ManifestRegistry mRegistry;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    public DiskCheckingFileDownloadFactory(IManifestFileDownloadFactory fallbackFactory,
                                           ManifestRegistry registry,
                                           Executor fileSystemExecutor,
                                           RunnableQueue callbackQueue) {
        mFallbackFactory = fallbackFactory;
        mRegistry = registry;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public IFileDownload getFileDownload(String url, String hashId, long size, String destinationPath, boolean allowsCellularAccess) {
        // The registry is queried here, when the download is made, not when it starts.
        return new DiskCheckingManifestDownload(mRegistry.localPathsForHashId(hashId),
                destinationPath,
                mFallbackFactory.getFileDownload(url, hashId, size, destinationPath, allowsCellularAccess),
                mFileSystemExecutor,
                mCallbackQueue);
    }
}
