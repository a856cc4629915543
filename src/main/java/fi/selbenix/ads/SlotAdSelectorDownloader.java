/*
 * Fetches the ad selector configuration by queueing a single URLDownload that is reused for every
 * request, and tracks whether a request is in flight so repeated download() calls do not queue it
 * twice. Each request carries an If-None-Match header once an ETag is known. onCompletion clears
 * the in-flight flag and passes the body to the listener only when the transfer succeeded with an
 * accepted status. The ETag from that response is then stored for the next request. The listener
 * must be set before any completion arrives, or onCompletion throws.
 */
package fi.selbenix.ads;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.HttpURLConnection;

import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

// Downloads ad selector configurations using ETag based caching
class SlotAdSelectorDownloader extends URLDownload.Listener implements ISlotAdSelectorDownloader {

    private final IUrlDownloadQueue mDownloadQueue;
    private final URLDownload mAdSelectorDownload;

    private boolean mIsDownloading = false;
    private String mEtag;

    private SlotAdSelectorDownloaderListener mListener;

    public SlotAdSelectorDownloader(@NonNull IUrlDownloadQueue urlDownloadQueue, @NonNull URLDownload selectorDownloader) {
        mDownloadQueue = urlDownloadQueue;
        mAdSelectorDownload = selectorDownloader;

        mAdSelectorDownload.setCanTryResume(false);
        mAdSelectorDownload.setListener(this);
        mAdSelectorDownload.setRequestHeader("Richie-SDK-Version", RichieConstants.SDK_VERSION);
    }

    @MainThread
    @Override
    public void download() {
        // A call made while a request is queued or running is dropped, so the same URLDownload is
        // never queued twice.
        if (mIsDownloading) return;

        // On the first download, and after setEtag(null), no conditional header is added.
        if (mEtag != null) {
            mAdSelectorDownload.setRequestHeader("If-None-Match", mEtag);
        }

        mDownloadQueue.queueDownload(mAdSelectorDownload);
        mIsDownloading = true;
    }

    @MainThread
    @Override
    public void onCompletion(@NonNull URLDownload download, boolean wasSuccessful, @Nullable Exception e) {
        if (mListener == null) {
            throw new IllegalStateException("Listener has not been set");
        }

        // The flag is cleared before the status checks so that any outcome, failure included, lets
        // the next download() queue again.
        mIsDownloading = false;

        // Only 200 OK and 206 Partial Content count as a success
        boolean isSuccess = download.getHttpStatusCode() == HttpURLConnection.HTTP_OK;
        boolean isPartialContent = download.getHttpStatusCode() == HttpURLConnection.HTTP_PARTIAL;

        // For example, a 304 Not Modified reply is neither 200 nor 206, so the listener is not
        // called and the stored ETag stays as it was.
        if (!wasSuccessful || !(isSuccess || isPartialContent)) {
            return;
        }

        String config = download.getResponseAsUTF8String();

        // A null body reports nothing and keeps the previous ETag.
        if (config != null) {
            String etag = download.getEtag();
            mListener.onAdSelectorDownloaded(config, etag);
            // The listener sees the new ETag before it is stored. A null ETag clears the stored
            // value, so the next download() adds no If-None-Match header.
            setEtag(etag);
        }
    }

    @AnyThread
    @Override
    public void setEtag(@Nullable String etag) {
        mEtag = etag;
    }

    @AnyThread
    @Override
    public void setListener(@NonNull SlotAdSelectorDownloaderListener listener) {
        mListener = listener;
    }

}
