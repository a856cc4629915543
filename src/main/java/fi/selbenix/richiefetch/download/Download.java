/*
 * Runs one complete download in two phases. It first obtains a manifest from the ManifestProvider,
 * then hands the manifest to a factory that returns an already-started FilesDownload with this
 * object as its listener. Events from the files download are turned into DownloadDelegate calls
 * that carry this Download. The completion callback runs on failure, on success, when no manifest
 * arrives, and on cancel, and cancel invokes it regardless of any earlier outcome.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestFile;

import java.util.List;

public class Download implements FilesDownload.FilesDownloadListener {
    public interface DownloadDelegate {
        void onDownloadFail(Download download, Exception exception);
        void onDownloadProgress(Download download, long totalbytesDownloaded, long totalbytesExpected);
        void onDownloadSuccess(Download download);
        void onFileDownloadedToRelativePath(Download download, String relativeFilePath);
    }
    public interface CompletionInterface {
        void onComplete();
    }

    private final CompletionInterface mCompletion;
    private DownloadDelegate mDownloadDelegate;
    private FilesDownload mFilesDownload;
    private final IFilesDownloadFactory mFilesDownloadFactory;
    private final ManifestProvider mManifestProvider;

    public Download(ManifestProvider manifestProvider, IFilesDownloadFactory filesDownloadFactory, CompletionInterface completion) {
        mManifestProvider = manifestProvider;
        mFilesDownloadFactory = filesDownloadFactory;
        mCompletion = completion;
    }

    /**
     * Sums only positive sizes, so files of unknown or zero size add nothing. For example, sizes
     * 100, -1 and 50 give an expected total of 150, reported as progress 0 of 150 before any file
     * starts.
     */
    private void notifyExpectedTotalDownloadSizeOfFiles(List<ManifestFile> files) {
        long expectedTotal = 0;
        if (mDownloadDelegate != null) {
            for (ManifestFile file : files) {
                if (file.getSize() > 0) {
                    expectedTotal += file.getSize();
                }
            }
            mDownloadDelegate.onDownloadProgress(this,0, expectedTotal);
        }
    }

    public void cancel() {
        // Completion runs first, before the manifest provider and any files download are
        // cancelled. mFilesDownload is still null while the manifest is being fetched.
        mCompletion.onComplete();
        mManifestProvider.cancel();
        if (mFilesDownload != null) {
            mFilesDownload.cancel();
        }
    }

    @Override
    public void onDownloadProgress(FilesDownload filesDownload, long totalbytesDownloaded, long totalbytesExpected) {
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onDownloadProgress(this,totalbytesDownloaded,totalbytesExpected);
        }
    }

    @Override
    public void onFileCompleteDownload(FilesDownload filesDownload, ManifestFile file, String relativeFilePath) {
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onFileDownloadedToRelativePath(this, relativeFilePath);
        }
    }

    @Override
    public void onFilesDownloadFailed(FilesDownload filesDownload, Exception exception) {
        mCompletion.onComplete();
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onDownloadFail(this, exception);
        }
    }

    @Override
    public void onFilesDownloadSuccess(FilesDownload filesDownload) {
        mCompletion.onComplete();
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onDownloadSuccess(this);
        }
    }

    public void start(DownloadDelegate downloadDelegate) {
        mDownloadDelegate = downloadDelegate;
        mManifestProvider.start((manifest, success) -> {
            // Only null is checked here; the success flag is not consulted.
            if (manifest == null) {
                // A missing manifest is reported with a null exception and also invokes the
                // completion callback.
                mCompletion.onComplete();
                mDownloadDelegate.onDownloadFail(this, null);
            } else {
                notifyExpectedTotalDownloadSizeOfFiles(manifest.getFiles());
                // Assigned only after the factory returns, so callbacks delivered during that call
                // already reach this listener while mFilesDownload is still null.
                mFilesDownload = mFilesDownloadFactory.startedDownloadForManifest(manifest, this);
            }
        });
    }
}
