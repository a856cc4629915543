/*
 * Downloads a list of manifest files in parallel and reports overall progress, per-file completion
 * and overall success or failure to one listener. start creates every per-file download through
 * the factory before starting any of them, so a file the factory cannot handle fails the batch
 * while nothing is running yet. Three maps share the state: pending downloads by file, a reverse
 * lookup from download to file, and a progress record keyed by relative path. A file leaves the
 * pending map when it succeeds, and success is reported once that map is empty. The first failure
 * cancels every remaining download.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.ManifestFile;

import java.util.HashMap;
import java.util.List;

public class FilesDownload implements FileDownloadListener {
    public interface FileDownloadFactory {
        IFileDownload downloadForFile(ManifestFile file);
    }

    public interface FilesDownloadListener {
        void onDownloadProgress(FilesDownload filesDownload, long totalbytesDownloaded, long totalbytesExpected);
        void onFileCompleteDownload(FilesDownload filesDownload, ManifestFile file, String relativeFilePath);
        void onFilesDownloadFailed(FilesDownload filesDownload, Exception exception);
        void onFilesDownloadSuccess(FilesDownload filesDownload);
    }

    private FilesDownloadListener mListener;

    /**
     * Holds only downloads that have not yet succeeded; this map being empty is the success
     * condition.
     */
    private HashMap<ManifestFile, IFileDownload> mDownloads = new HashMap<>();
    private HashMap<IFileDownload, ManifestFile> mFilesLookup = new HashMap<>();
    /**
     * Keyed by relative path, so two manifest files with the same relative path share one state
     * entry, and the later one replaces the earlier.
     */
    private HashMap<String, FileDownloadState> mDownloadState = new HashMap<>();
    private boolean mIsCancelled = false;
    private long mTotalbytesExpected = 0;

    private final FileDownloadFactory mDownloadFactory;
    private final List<ManifestFile> mFiles;

    public FilesDownload(List<ManifestFile> files, FileDownloadFactory downloadFactory) {
        mFiles = files;
        mDownloadFactory = downloadFactory;
    }

    private void cancelAllDownloads() {
        for (IFileDownload download : mDownloads.values()) {
            if (download == null) {
                continue;
            }
            download.cancel();
        }
    }

    private void checkForSuccess() {
        if (mDownloads.size() > 0) {
            return;
        }
        if (mListener != null) {
            mListener.onFilesDownloadSuccess(this);
        }
    }

    private void failed(Exception exception) {
        cancelAllDownloads();
        if (mListener != null) {
            mListener.onFilesDownloadFailed(this, exception);
        }
    }

    private void notifyProgress() {
        long totalbytesReceived = 0;
        for (FileDownloadState state : mDownloadState.values()) {
            // Progress is held back until every file has reported start or finished. State 0 means
            // not yet started, 1 means started, and 2 means finished or failed.
            if (state.downloadState == 0) {
                //not all downloads started
                return;
            }
            totalbytesReceived += state.totalBytesReceived;
        }
        if (mListener != null) {
            mListener.onDownloadProgress(this, totalbytesReceived, mTotalbytesExpected);
        }
    }

    public void cancel() {
        mIsCancelled = true;
        cancelAllDownloads();
        mFilesLookup.clear();
        // Clearing the lookup makes any late callback from a cancelled download find no file and
        // return early.
        mDownloads.clear();
        mDownloadState.clear();
    }

    @Override
    public void onDownloadProgress(IFileDownload fileDownload, long currentBytesReceived, long totalBytesExpected) {
        if (mIsCancelled) {
            return;
        }
        ManifestFile file = mFilesLookup.get(fileDownload);
        if (file == null) {
            return;
        }
        FileDownloadState state = mDownloadState.get(file.getRelativePath());
        state.totalBytesReceived = currentBytesReceived;
        notifyProgress();
    }

    @Override
    public void onFailedDownload(IFileDownload fileDownload, int httpErrorCode, Exception exception) {
        if (mIsCancelled) {
            return;
        }
        ManifestFile file = mFilesLookup.get(fileDownload);
        if (file == null) {
            return;
        }
        FileDownloadState state = mDownloadState.get(file.getRelativePath());
        state.downloadState = 2;
        // The first file failure fails the whole batch and cancels every pending download,
        // including the one that just failed.
        failed(exception);
    }

    @Override
    public void onStart(IFileDownload fileDownload) {
        ManifestFile file = mFilesLookup.get(fileDownload);
        if (file == null) {
            return;
        }

        FileDownloadState state = mDownloadState.get(file.getRelativePath());
        state.downloadState = 1;
        notifyProgress();
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload fileDownload, String relativePath, int httpErrorCode) {
        if (mIsCancelled) {
            return;
        }

        ManifestFile file = mFilesLookup.get(fileDownload);
        if (file == null) {
            return;
        }

        FileDownloadState state = mDownloadState.get(file.getRelativePath());
        // A download that reported no progress, such as one served from a local copy, is counted
        // at its manifest size so that the total can reach the expected value.
        if (state.totalBytesReceived == 0 && file.getSize() > 0) {
            state.totalBytesReceived = file.getSize();
        }
        state.downloadState = 2;

        mDownloads.remove(file);
        notifyProgress();
        if (mListener != null) {
            mListener.onFileCompleteDownload(this, file, relativePath);
        }

        checkForSuccess();
    }

    public void start(FilesDownloadListener listener) {
        mListener = listener;
        mTotalbytesExpected = 0;
        // An empty file list succeeds immediately.
        if (mFiles.isEmpty()) {
            checkForSuccess();
            return;
        }

        for (ManifestFile file : mFiles) {
            IFileDownload fileDownload = mDownloadFactory.downloadForFile(file);
            if (fileDownload == null) {
                failed(null);
                return;
            }
            mDownloads.put(file, fileDownload);
            mFilesLookup.put(fileDownload, file);

            FileDownloadState state = new FileDownloadState();
            state.downloadState = 0;

            mDownloadState.put(file.getRelativePath(), state);
            // Non-positive sizes are left out of the expected total, the same way Download
            // computes its first estimate.
            if (file.getSize() > 0) {
                mTotalbytesExpected += file.getSize();
            }
        }
        // Downloads are started in a second pass, after all of them are registered, so callbacks
        // delivered synchronously from start already find their lookup and state entries.
        for (ManifestFile file : mFiles) {
            IFileDownload fileDownload = mDownloads.get(file);
            fileDownload.start(this);
        }
    }
}
