package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.concurrent.Executor;

/* Represents a manifest file download where nothing other than a successful full download is
 * acceptable.
 * 
 * It will also do a preflight to check on the local file system to look for an existing file
 * at the destination, and otherwise at the temp path. If we find local files, and if they're
 * the expected size (or we have no size information, in which case we avoid downloading again
 * and assume that they're correct), we will avoid downloading again at all. If we find the file
 * at the temp path of the correct size (or we have no size information, in which case we avoid
 * downloading again and assume that it's correct), we will apply it to the destination path and
 * do nothing else.
 */
public class ManifestFileDownload implements IFileDownload, FileDownloadListener {
    private final String mDestinationPath;
    private final String mDownloadPath;
    private final long mDownloadSize;
    private final DownloadFactory mDownloadFactory;
    private final Executor mFilesystemExecutor;
    private final RunnableQueue mCallbackQueue;
    private boolean mCancelled = false;
    private IFileDownload mFileDownload;
    private FileDownloadListener mListener;

    public ManifestFileDownload(String destinationPath, String downloadPath, long downloadSize,
            DownloadFactory downloadFactory, Executor filesystemExecutor,
            RunnableQueue callbackQueue) {
        mDestinationPath = destinationPath;
        mDownloadPath = downloadPath;
        mDownloadSize = downloadSize;
        mDownloadFactory = downloadFactory;
        mFilesystemExecutor = filesystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    public interface DownloadFactory {
        IFileDownload getDownload();
    }

    @Override
    public void cancel() {
        // The flag is set even before a download exists, so a later start() does nothing.
        // Cancelling during the preflight also keeps the preflight from starting a download.
        mCancelled = true;

        if (null == mFileDownload) {
            return;
        }

        mFileDownload.cancel();
    }

    @Override
    public void onDownloadProgress(final IFileDownload download, final long bytesDownloaded,
            final long bytesTotal) {
        /* Only one download technically running, forward it */
        onDownloadProgress(bytesDownloaded, bytesTotal);
    }

    @Override
    public void onFailedDownload(IFileDownload download, int errorType, Exception exception) {
        failed(errorType, exception);
    }

    @Override
    public void onStart(IFileDownload download) {
        onStart();
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload download, String path, int lastHttpStatusCode) {
        fileDownloaded(path);
    }

    @Override
    public void start(FileDownloadListener listener) {
        if (mCancelled) {
            return;
        }

        mListener = listener;

        preflightCheck();
    }

    private void failed(int errorCode, Exception exception) {
        if (null != mListener) {
            mCallbackQueue.post(() -> mListener.onFailedDownload(ManifestFileDownload.this,
                    errorCode, exception));
        }
    }

    private void fileDownloaded(final String path) {
        mFilesystemExecutor.execute(() -> {
            File oldFile = new File(path);
            long bytesInFile = oldFile.length();

            // A size of -1 means no size is known, so any length is accepted; otherwise the file
            // must match the expected size exactly before it is moved.
            if (bytesInFile != mDownloadSize && mDownloadSize != -1) {
                failed(-1, null);
                return;
            }

            File newFile = new File(mDestinationPath);
            // The destination's parent directory must exist before the rename; a failed mkdirs
            // ends the download as failed with error code -1.
            boolean destinationDirExists = newFile.getParentFile().exists();
            if (!destinationDirExists) {
                boolean dirsCreated = newFile.getParentFile().mkdirs();
                if (!dirsCreated) {
                    failed(-1, null);
                    return;
                }
            }

            // The file is moved rather than copied, so after success the temp path no longer holds
            // it. Rename can fail across file systems, which is reported as a failure.
            boolean renamed = oldFile.renameTo(newFile);
            if (!renamed) {
                failed(-1, null);
                return;
            }

            successfulFileDownload(mDestinationPath);
        });
    }

    private void notifyReceivedBytes(long bytesReceived, long totalBytes) {
        if (null != mListener) {
            mCallbackQueue.post(() -> mListener.onDownloadProgress(ManifestFileDownload.this,
                    bytesReceived, totalBytes));
        }
    }

    private void onDownloadProgress(final long bytesDownloaded, final long bytesTotal) {
        if (null != mListener) {
            mCallbackQueue.post(() -> mListener.onDownloadProgress(ManifestFileDownload.this,
                    bytesDownloaded, bytesTotal));
        }
    }

    private void onStart() {
        if (null != mListener) {
            mCallbackQueue.post(() -> mListener.onStart(ManifestFileDownload.this));
        }
    }

    private void preflightCheck() {
        mFilesystemExecutor.execute(() -> {
            File destinationFile = new File(mDestinationPath);
            if (destinationFile.exists()) {
                // An existing destination is reused when its size matches or no size is known. A
                // mismatched file is deleted and downloaded again.
                if (mDownloadSize != -1 && destinationFile.length() != mDownloadSize) {
                    /* Wrong file size, continue with download */

                    destinationFile.delete();
                    startActualDownload();
                    return;
                }

                // Progress is reported only for a positive known size, so a reused file still
                // shows as fully received; with -1 or 0 only success is reported.
                if (mDownloadSize > 0) {
                    notifyReceivedBytes(mDownloadSize, mDownloadSize);
                }

                successfulFileDownload(mDestinationPath);
                return;
            }

            File tempFile = new File(mDownloadPath);
            // A complete temp file is moved into place without downloading. With no known size it
            // is trusted as complete. A temp file of the wrong size must be deleted first, or the
            // download fails.
            if (tempFile.exists()) {
                long bytesReceived = tempFile.length();
                if (mDownloadSize != -1) {
                    if (bytesReceived == mDownloadSize) {
                        notifyReceivedBytes(mDownloadSize, mDownloadSize);
                        fileDownloaded(mDownloadPath);
                    } else {
                        boolean deleted = tempFile.delete();
                        if (deleted) {
                            startActualDownload();
                        } else {
                            failed(-1, null);
                        }
                    }
                } else {
                    fileDownloaded(mDownloadPath);
                }
                return;
            }

            startActualDownload();
        });
    }

    private void startActualDownload() {
        // The inner download is created and started on the callback queue, so mFileDownload is set
        // there and not on the file system executor.
        mCallbackQueue.post(() -> {
            if (mCancelled) {
                return;
            }
            mFileDownload = mDownloadFactory.getDownload();
            mFileDownload.start(ManifestFileDownload.this);
        });
    }

    private void successfulFileDownload(String path) {
        if (null != mListener) {
            // The status code -1 is passed because no HTTP request may have been made, for example
            // when a file was reused.
            mCallbackQueue.post(() -> mListener.onSucceedDownloadToPath(ManifestFileDownload.this,
                    path, -1));
        }
    }
}
