/*
 * Provides a manifest to its caller, preferring a copy already stored at the destination path and
 * otherwise downloading it. start moves to the file-system executor, which then schedules the disk
 * check on that same executor. If nothing can be parsed from disk, the manifest file download is
 * started from the callback queue with this object as its listener. A downloaded manifest is read,
 * deleted, parsed against a base URL derived from the manifest URL, and stored. The result is
 * posted to the callback queue through the completion.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestParser;
import fi.selbenix.richiefetch.manifest.ManifestPersistence;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Executor;

public class ManifestDownload implements FileDownloadListener, ManifestProvider {
    private ManifestProvider.Completion mCompletion;
    private boolean mCanceled = false;
    private final IFileDownload mManifestFileDownload;
    private final String mManifestUrl;
    private final String mDestinationPath;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    public ManifestDownload(IFileDownload manifestDownload,
                            String manifestUrl,
                            String destinationPath,
                            Executor fileSystemExecutor,
                            RunnableQueue callbackQueue) {
        mManifestFileDownload = manifestDownload;
        mManifestUrl = manifestUrl;
        mDestinationPath = destinationPath;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    private void checkForExistingDownloadedManifest() {
        mFileSystemExecutor.execute(() -> {
            Manifest manifest = ManifestPersistence.parseManifestFromPath(mDestinationPath);
            if (manifest == null) {
                // The network download is started on the callback queue rather than on the
                // file-system executor.
                mCallbackQueue.post(() -> mManifestFileDownload.start(this));
                return;
            }
            onSuccess(manifest);
        });
    }

    private void onFail() {
        if (mCompletion == null) { return; }
        mCallbackQueue.post(() -> {
            mCompletion.onComplete(null, false);
        });
    }

    private void onSuccess(Manifest manifest) {
        if (mCompletion == null) { return; }
        mCallbackQueue.post(() -> {
            mCompletion.onComplete(manifest, true);
        });
    }

    @Override
    public void cancel() {
        mCanceled = true;
        mManifestFileDownload.cancel();
    }

    @Override
    public void onDownloadProgress(IFileDownload fileDownload, long bytesReceived, long bytesExpected) {}

    @Override
    public void onFailedDownload(IFileDownload fileDownload, int statusCode, Exception exception) {
        if (mCompletion != null) {
            // Unlike onFail, this calls the completion directly on whatever thread delivers the
            // failure instead of posting it.
            mCompletion.onComplete(null, false);
        }
    }

    @Override
    public void onStart(IFileDownload fileDownload) {}

    @Override
    public void onSucceedDownloadToPath(IFileDownload fileDownload, String path, int statusCode) {
        mFileSystemExecutor.execute(() -> {
            File file = new File(path);
            String data = Helpers.loadStringFromDisk(file);
            if (data == null || data.isEmpty()) {
                onFail();
                return;
            }
            // The downloaded file is deleted once it has been read; the data stored later is the
            // in-memory string.
            boolean fileDeleted = file.delete();
            if (!fileDeleted) {
                Log.error("Failed deleting temporal file at path: " + path);
            }
            try {
                URI manifestUInt = new URI(mManifestUrl);
                String basePath = manifestUInt.getPath();
                // The base is the manifest's directory. For example, a path /a/m.json resolves '.'
                // to /a/, while a path /a/ resolves '..' to /.
                if (basePath.endsWith("/")) {
                    basePath = "..";
                } else {
                    basePath = ".";
                }
                String baseUrl = manifestUInt.resolve(basePath).toString();
                Manifest manifest = ManifestParser.parseManifest(data, baseUrl);
                if (manifest == null) {
                    Log.error("Unable to parse manifest");
                    onFail();
                    return;
                }
                // The raw data is written with its base URL only after the manifest parses, so a
                // later start can load it from disk in checkForExistingDownloadedManifest.
                boolean manifestPersisted = ManifestPersistence.writeManifestData(data, baseUrl, mDestinationPath);
                if (manifestPersisted) {
                    onSuccess(manifest);
                } else {
                    onFail();
                }
            } catch (Exception e) {
                e.printStackTrace();
                onFail();
            }
        });
    }

    @Override
    public void start(ManifestProvider.Completion completion) {
        // A provider cancelled before start never stores the completion, so it never delivers a
        // result.
        if (mCanceled) {
            return;
        }
        mCompletion = completion;
        mFileSystemExecutor.execute(() -> {
            checkForExistingDownloadedManifest();
        });
    }
}
