/*
 * Tries to satisfy a file download from local copies before falling back to another download.
 * start moves the search onto the file-system executor. findAndCopyFile walks the candidate paths
 * in order and stops at the first existing regular file that copies to the destination. The
 * outcome is posted to the callback queue. Success is reported with status 0; otherwise the
 * fallback download is started with the same listener.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

public class DiskCheckingManifestDownload implements IFileDownload {
    private final RunnableQueue mCallbackQueue;
    private final String mDestinationPath;
    private final IFileDownload mFallbackDownload;
    private final Executor mFileSystemExecutor;
    private boolean mIsCancelled = false;
    private final List<String> mPotentialPaths;

    public DiskCheckingManifestDownload(List<String> potentialPaths,
                                        String destinationPath,
                                        IFileDownload fallbackDownload,
                                        Executor fileSystemExecutor,
                                        RunnableQueue callbackQueue) {
        mPotentialPaths = potentialPaths;
        mDestinationPath = destinationPath;
        mFallbackDownload = fallbackDownload;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    private boolean findAndCopyFile() {
        for (String potentialPath : mPotentialPaths) {
            // Checked before each candidate, so a cancel stops any further copying and the search
            // reports not found.
            if (mIsCancelled) {
                return false;
            }
            File potentialFile = new File(potentialPath);
            if (!potentialFile.exists() || potentialFile.isDirectory()) {
                continue;
            }
            File dest = new File(mDestinationPath);
            if (Helpers.copyFile(new File(potentialPath), dest)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void cancel() {
        mIsCancelled = true;
        // Cancelling the fallback too covers the case where the disk search has already failed and
        // the fallback has been started.
        mFallbackDownload.cancel();
    }

    @Override
    public void start(FileDownloadListener listener) {
        mFileSystemExecutor.execute(() -> {
            boolean foundFile = findAndCopyFile();
            if (foundFile) {
                mCallbackQueue.post(() -> {
                    listener.onSucceedDownloadToPath(this, mDestinationPath, 0);
                });
            } else {
                mCallbackQueue.post(() -> {
                    mFallbackDownload.start(listener);
                });
            }
        });
    }
}
