/*
 * A load registers a new Ad in AdStates before any file work starts, so isLoadingAd and repeated
 * requests see it at once. The manager is told in order: load started, then copy or download
 * started (a download also reports progress against the expected length), and finally loaded or
 * load failed. A delete removes the state on the main thread first and clears the directory later
 * on the executor.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.extraction.Unzip;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Loads ads into their container directories and deletes them. An ad is copied from another
 * container that already holds the same package URL, or else its zip package is downloaded into
 * the container's temp dir and unpacked into {@code <container>/<id>/}. The ad states are touched
 * on the main thread only; file work runs on the manager's executor.
 */
class AdOperations {
    private final AdManager mAdManager;
    private final AdStates mAdStates;
    private final IUrlDownloadQueue mPackagesQueue;
    private final Executor mExecutor;

    public AdOperations(AdManager adManager, AdStates adStates, IUrlDownloadQueue packagesQueue) {
        mAdManager = adManager;
        mAdStates = adStates;
        mPackagesQueue = packagesQueue;
        mExecutor = adManager.getExecutor();
    }

    public boolean isLoadingAd(String identifier, File folder) {
        Ad.State state = mAdStates.getState(identifier, folder);
        // Only copying and downloading count as loading; EXISTS and every other state do not.
        return state == Ad.State.COPYING || state == Ad.State.DOWNLOADING;
    }

    public Ad getAd(String identifier, File folder) {
        return mAdStates.getAd(identifier, folder);
    }

    public void loadAd(String identifier, URL remoteURL, long adLength, File folder) {
        Assertions.assertMainThread();
        Ad existing = mAdStates.getAd(identifier, folder);
        // A repeat request with the same URL either reports the finished ad again or is dropped
        // while a load is in flight. A different URL, or an ad in any other state, starts a new
        // load with a new Ad object.
        if (existing != null && existing.getRemoteURL().equals(remoteURL)) {
            if (existing.getState() == Ad.State.EXISTS) {
                mAdManager.postOnLoaded(identifier, folder);
                return;
            }
            if (isLoadingAd(identifier, folder)) {
                Log.debug("Ad '" + identifier + "' is already loading.");
                return;
            }
        }

        Ad ad = new Ad(identifier, remoteURL, folder, mAdManager);
        mAdStates.add(ad);
        mAdManager.postOnLoadStarted(identifier, folder);

        // A stored ad with the same URL is reused only when it is fully loaded; if that ad is
        // still loading, the package is downloaded instead.
        Ad source = mAdStates.getExistingAdWithUrlIgnoringDetails(remoteURL, identifier, folder);
        if (source != null && source.getState() == Ad.State.EXISTS) {
            copyAd(ad, source);
        } else {
            downloadAd(ad, adLength);
        }
    }

    public void deleteAd(String identifier, File folder) {
        Assertions.assertMainThread();
        mAdStates.removeAd(identifier, folder);
        final File adDir = new File(folder, identifier);
        mExecutor.execute(() -> Helpers.deleteDirectory(adDir));
    }

    public void deleteContainer(File folder) {
        Assertions.assertMainThread();
        mAdStates.removeContainer(folder);
        mExecutor.execute(() -> Helpers.deleteDirectory(folder));
    }

    private void copyAd(Ad ad, Ad source) {
        ad.setState(Ad.State.COPYING);
        mAdManager.postOnLocalCopyStarted(ad.getIdentifier(), ad.getContainerDir());
        mExecutor.execute(() -> {
            // Clearing the target first keeps files from an earlier load out of the copy.
            Helpers.deleteDirectory(ad.getDir());
            boolean copied = Helpers.copyDirectory(source.getDir(), ad.getDir());
            finishLoading(ad, copied);
        });
    }

    private void downloadAd(Ad ad, long adLength) {
        ad.setState(Ad.State.DOWNLOADING);
        mAdManager.postOnDownloadStarted(ad.getIdentifier(), ad.getContainerDir());

        // The zip goes into the ad's temp dir, named after the identifier, and is deleted after
        // unpacking whether or not unpacking succeeded.
        final File packageFile = new File(ad.getTempDir(), ad.getIdentifier() + ".zip");
        URLDownload download =
                mPackagesQueue.getUrlDownloadFactory().downloadToFile(ad.getRemoteURL(), packageFile);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onDownloadProgress(URLDownload urlDownload) {
                mAdManager.postOnDownloadProgress(
                        ad.getIdentifier(),
                        ad.getContainerDir(),
                        urlDownload.getReceivedTotalLength(),
                        adLength);
            }

            @Override
            public void onCompletion(URLDownload urlDownload, boolean isSuccess, Exception exception) {
                // Only a 2xx status counts. For example, 204 / 100 is 2 and passes, while 304 /
                // 100 is 3 and fails even when the transfer itself succeeded.
                boolean downloaded = isSuccess && urlDownload.getHttpStatusCode() / 100 == 2;
                if (!downloaded) {
                    Log.warn("Downloading ad package failed: " + ad.getRemoteURL()
                            + ", status " + urlDownload.getHttpStatusCode());
                }
                // Unpacking moves to the executor; after a failed download the unpack is skipped
                // and the load finishes as failed.
                mExecutor.execute(() -> {
                    boolean unpacked = downloaded && unpack(packageFile, ad.getDir());
                    packageFile.delete();
                    finishLoading(ad, unpacked);
                });
            }
        });

        mExecutor.execute(() -> {
            // The temp dir must exist before the queue writes the file into it; a failure to
            // create it is only logged, and the download is queued anyway.
            if (!ad.getTempDir().exists() && !ad.getTempDir().mkdirs()) {
                Log.warn("Could not create " + ad.getTempDir());
            }
            mPackagesQueue.queueDownload(download);
        });
    }

    private static boolean unpack(File packageFile, File adDir) {
        Helpers.deleteDirectory(adDir);
        return new Unzip().extract(packageFile, adDir);
    }

    /**
     * Runs on the executor: checks the unpacked files, then records the result on the main thread.
     * An ad deleted while it was loading stays deleted.
     */
    private void finishLoading(Ad ad, boolean succeeded) {
        // Success requires the local index file to exist, not just a finished copy or unzip; in
        // any other case the ad directory is deleted.
        final boolean hasIndex = succeeded && ad.getLocalIndex().exists();
        final long byteSize = hasIndex ? Helpers.getFolderSize(ad.getDir()) : 0;
        if (!hasIndex) {
            Helpers.deleteDirectory(ad.getDir());
        }
        UiThreadExecutor.INSTANCE.execute(() -> {
            // This is an identity check: if a later loadAd registered a different Ad for the same
            // key, this older result is dropped.
            if (mAdStates.getAd(ad.getIdentifier(), ad.getContainerDir()) != ad
                    || ad.getState() == Ad.State.DELETED) {
                Log.debug("Ad was removed while loading: " + ad);
                return;
            }
            if (hasIndex) {
                ad.setByteSize(byteSize);
                mAdStates.setState(Ad.State.EXISTS, ad.getIdentifier(), ad.getContainerDir());
                mAdManager.postOnLoaded(ad.getIdentifier(), ad.getContainerDir());
            } else {
                mAdStates.removeAd(ad.getIdentifier(), ad.getContainerDir());
                mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
            }
        });
    }
}
