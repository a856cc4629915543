/*
 * Hands out per-request downloads that share one transfer per hash. getFileDownload wires each
 * request's start and cancel to start and cancel here. Those two methods and finished are
 * synchronized on this object, so the map of live transfers changes under one lock. Each shared
 * transfer reports back to this object as its listener, so finishing in either outcome drops it
 * from the map. A request that is cancelled before it starts finds no entry, or is not among the
 * listeners, and changes nothing.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * Runs one transfer per hash at a time, into downloadedFilesDir/<hash>; every request for that
 * hash gets its own copy through the shared MultilistenerDownload. The transfer is cancelled when
 * its last request is.
 */
public class DeduplicationDownloader implements IManifestFileDownloadFactory,
        MultilistenerDownload.RichieFetchMultilistenerDownloadListener {
    /**
     * Makes the single real transfer for each hash.
     */
    private final DiskCheckingFileDownloadFactory mDownloadFactory;
    private final String mDownloadedFilesDir;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    /**
     * Maps hashId to its live shared transfer. An entry goes away when its last request cancels or
     * the transfer succeeds or fails, so a later request starts a new transfer.
     */
    private final HashMap<String, MultilistenerDownload> mDownloads = new HashMap<>();

    public DeduplicationDownloader(DiskCheckingFileDownloadFactory downloadFactory,
                                   String downloadedFilesDir,
                                   Executor fileSystemExecutor,
                                   RunnableQueue callbackQueue) {
        mDownloadFactory = downloadFactory;
        mDownloadedFilesDir = downloadedFilesDir;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public IFileDownload getFileDownload(String url, String hashId, long size, String destinationPath, boolean allowsCellularAccess) {
        // Nothing runs until the caller starts it. The lambdas capture this request, so cancel
        // removes only this request's listener.
        DeduplicatedFileDownload download = new DeduplicatedFileDownload(destinationPath);
        download.setStartFunction(listener -> start(download, url, hashId, size, allowsCellularAccess));
        download.setCancelFunction(cancelled -> cancel(cancelled, hashId));
        return download;
    }

    private synchronized void start(DeduplicatedFileDownload download, String url, String hashId, long size,
                                    boolean allowsCellularAccess) {
        // A request for a hash already in flight only joins the existing transfer. Its url, size
        // and cellular flag are not used.
        MultilistenerDownload shared = mDownloads.get(hashId);
        if (shared == null) {
            shared = new MultilistenerDownload(mFileSystemExecutor, mCallbackQueue);
            shared.hashId = hashId;
            shared.setListener(this);
            mDownloads.put(hashId, shared);
        }
        shared.addListenerDownload(download);
        if (!shared.isStarted) {
            shared.isStarted = true;
            // The transfer writes to mDownloadedFilesDir/hashId, not to the caller's
            // destinationPath.
            shared.download = mDownloadFactory.getFileDownload(url, hashId, size,
                    new File(mDownloadedFilesDir, hashId).getAbsolutePath(), allowsCellularAccess);
            // The shared object is the transfer's listener, so it relays the transfer's events to
            // every joined request.
            shared.download.start(shared);
        }
    }

    private synchronized void cancel(DeduplicatedFileDownload download, String hashId) {
        MultilistenerDownload shared = mDownloads.get(hashId);
        // There is no entry when the transfer has already finished or never started.
        if (shared == null) {
            return;
        }
        shared.removeListenerDownload(download);
        // For example, with two requests for hash h, the first cancel leaves one listener and the
        // transfer keeps running. The second cancel empties the list, so the entry is removed and
        // the transfer is cancelled.
        if (shared.numListeners() == 0) {
            mDownloads.remove(hashId);
            if (shared.download != null) {
                shared.download.cancel();
            }
        }
    }

    private synchronized void finished(MultilistenerDownload download) {
        // This is an identity check. A late finish from a transfer that was cancelled and then
        // replaced for the same hash must not remove the new entry.
        if (mDownloads.get(download.hashId) == download) {
            mDownloads.remove(download.hashId);
        }
    }

    @Override
    public void onFailedDownload(MultilistenerDownload multilistenerDownload, Exception exception) {
        finished(multilistenerDownload);
    }

    @Override
    public void onSucceedDownloadToPath(MultilistenerDownload multilistenerDownload, String path) {
        finished(multilistenerDownload);
    }
}
