/*
 * Fans the callbacks of one underlying download out to every registered DeduplicatedFileDownload
 * entry, and reports the final result to one owner listener as well. Start and progress events go
 * straight to each entry on the calling thread. On failure the owner and then each entry are told,
 * and the list is emptied. On success the owner is told first; then, on the filesystem executor,
 * the shared file is copied to each entry's destination, each entry's result is posted to the
 * callback queue, the list is emptied and the shared file is deleted.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

class MultilistenerDownload implements FileDownloadListener {
    String hashId;
    boolean isStarted;
    IFileDownload download;
    private final List<DeduplicatedFileDownload> mListenerDownloads = new ArrayList<>();
    /**
     * Held weakly, so this object does not keep the owner alive; once the owner is collected, its
     * callbacks are silently skipped.
     */
    private WeakReference<RichieFetchMultilistenerDownloadListener> mListener;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    public interface RichieFetchMultilistenerDownloadListener {
        void onFailedDownload(MultilistenerDownload multilistenerDownload, Exception exception);
        void onSucceedDownloadToPath(MultilistenerDownload multilistenerDownload, String path);
    }

    public MultilistenerDownload(Executor fileSystemExecutor, RunnableQueue callbackQueue) {
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    /**
     * Loops run over this copy, so an entry added or removed from inside a callback does not
     * disturb the loop in progress.
     */
    private List<DeduplicatedFileDownload> listeners() {
        return new ArrayList<>(mListenerDownloads);
    }

    public void addListenerDownload(DeduplicatedFileDownload listenerDownload) {
        synchronized (mListenerDownloads) {
            mListenerDownloads.add(listenerDownload);
        }
    }

    public int numListeners() {
        return mListenerDownloads.size();
    }

    @Override
    public void onDownloadProgress(IFileDownload download, long bytesDownloaded, long bytesTotal) {
        for (DeduplicatedFileDownload listenerDownload : listeners()) {
            // Entries that are cancelled or have no listener get no events; the start and failure
            // paths use the same filter.
            if (!listenerDownload.isCancelled() && listenerDownload.mListener != null) {
                listenerDownload.mListener.onDownloadProgress(listenerDownload, bytesDownloaded, bytesTotal);
            }
        }
    }

    @Override
    public void onFailedDownload(IFileDownload download, int errorType, Exception exception) {
        if (mListener != null && mListener.get() != null) {
            mListener.get().onFailedDownload(this, exception);
        }

        for (DeduplicatedFileDownload listenerDownload : listeners()) {
            if (!listenerDownload.isCancelled() && listenerDownload.mListener != null) {
                listenerDownload.mListener.onFailedDownload(listenerDownload, errorType, exception);
            }
        }

        // Emptied after the failure so that no entry stays registered on this download.
        mListenerDownloads.clear();
    }

    @Override
    public void onStart(IFileDownload download) {
        for (DeduplicatedFileDownload listenerDownload : listeners()) {
            if (!listenerDownload.isCancelled() && listenerDownload.mListener != null) {
                listenerDownload.mListener.onStart(listenerDownload);
            }
        }
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload download, String path,
            int lastHttpStatusCode) {
        if (mListener != null && mListener.get() != null) {
            mListener.get().onSucceedDownloadToPath(this, path);
        }

        // Copying and deleting run on the filesystem executor, so this callback returns before any
        // entry has its file.
        mFileSystemExecutor.execute(() -> {
            for (DeduplicatedFileDownload fileDownload : listeners()) {
                // A cancelled listener is skipped; the listeners after it still get their copy and
                // callback, and the list is still cleared and the file still deleted.
                if (fileDownload.isCancelled()) {
                    continue;
                }

                File downloadFile = new File(fileDownload.destinationPath());
                downloadFile.getParentFile().mkdirs();

                // The copy is judged by whether the parent directory exists, not by the result of
                // mkdirs. If the destination file is already there, nothing is copied and the
                // entry is still reported as succeeded.
                boolean copied = downloadFile.getParentFile().exists();
                if (copied && !downloadFile.exists()) {
                    File fromFile = new File(path);
                    copied = Helpers.copyFile(fromFile, downloadFile);
                }

                // Cancellation is checked again because the copy may take time, and each result is
                // posted to the callback queue instead of being called from the filesystem thread.
                if (!fileDownload.isCancelled() && fileDownload.mListener != null) {
                    final boolean succeeded = copied;
                    mCallbackQueue.post(() -> {
                        if (succeeded) {
                            fileDownload.mListener.onSucceedDownloadToPath(
                                    fileDownload, fileDownload.destinationPath(), lastHttpStatusCode);
                        } else {
                            // When the copy fails, the download's HTTP status is passed as the
                            // error type.
                            fileDownload.mListener.onFailedDownload(fileDownload, lastHttpStatusCode, null);
                        }
                    });
                }
            }

            mListenerDownloads.clear();

            // The shared file is deleted only after every entry has had its chance to copy it; a
            // failed delete is only logged.
            boolean deleted = new File(path).delete();
            if (!deleted) {
                Log.error("Couldn't remove downloaded file: " + path);
            }
        });
    }

    public void removeListenerDownload(DeduplicatedFileDownload listenerDownload) {
        synchronized (mListenerDownloads) {
            mListenerDownloads.remove(listenerDownload);
        }
    }

    public void setListener(RichieFetchMultilistenerDownloadListener listener) {
        mListener = new WeakReference<>(listener);
    }
}
