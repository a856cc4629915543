/*
 * Adapts a queued URL download to the IFileDownload interface. start parses the URL and asks the
 * queue's factory for a download that writes to the destination file. It then registers this
 * object as that download's listener, sets timeouts, disables retries and queues it, optionally
 * with priority. Completion and progress events from that download are passed on to the listener
 * given to start, tagged with this object.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadQueueFileDownload extends URLDownload.Listener implements IFileDownload {
    private final IUrlDownloadQueue mDownloadQueue;
    private final int mTimeoutInSeconds;
    private final String mDestinationPath;
    private boolean mIsCancelled = false;
    private FileDownloadListener mListener;
    private final boolean mPrioritized;
    private URLDownload mDownload;
    private final String mUrl;

    public DownloadQueueFileDownload(String url, int timeoutInSeconds, String destinationPath, IUrlDownloadQueue downloadQueue, boolean prioritized) {
        mUrl = url;
        mTimeoutInSeconds = timeoutInSeconds;
        mDestinationPath = destinationPath;
        mDownloadQueue = downloadQueue;
        mPrioritized = prioritized;
    }

    @Override
    public void cancel() {
        mIsCancelled = true;
        if (mDownload != null) {
            mDownload.cancel();
        }
    }

    @Override
    public void onCompletion(URLDownload download, boolean success, Exception error) {
        // Events that arrive before start has stored a listener are dropped.
        if (mListener == null) {
            return;
        }
        if (success) {
            mListener.onSucceedDownloadToPath(this, mDestinationPath, download.getHttpStatusCode());
        } else {
            mListener.onFailedDownload(this, download.getHttpStatusCode(), error);
        }
    }

    @Override
    public void onDownloadProgress(URLDownload download) {
        if (mListener != null) {
            mListener.onDownloadProgress(this, download.getReceivedTotalLength(), download.getExpectedTotalContentLength());
        }
    }

    @Override
    public void start(FileDownloadListener listener) {
        if (mIsCancelled) {
            return;
        }
        mListener = listener;
        try {
            URL url = new URL(mUrl);
            mDownload = mDownloadQueue.getUrlDownloadFactory().downloadToFile(url, new File(mDestinationPath));
        } catch (MalformedURLException e) {
            // An unparsable URL fails at once with status -1, and no download is queued.
            this.mListener.onFailedDownload(this,-1, e);
            return;
        }
        mDownload.setListener(this);
        // Timeouts are given in milliseconds, so 30 seconds becomes 30000 for both the read and
        // the connect timeout.
        mDownload.setReadTimeout(mTimeoutInSeconds * 1000);
        mDownload.setConnectTimeout(mTimeoutInSeconds * 1000);
        // With retries set to zero, a single failed attempt goes straight to the listener.
        mDownload.setMaxRetryCount(0);

        mDownloadQueue.queueDownload(mDownload, mPrioritized);
    }
}
