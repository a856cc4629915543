/*
 * Wraps downloads made by a factory and restarts them after retryable failures. Each attempt gets
 * a fresh download whose callbacks come back here. Retries are posted with a delay chosen by
 * DownloadRetry, and a generation counter lets cancel() drop a retry that is still waiting.
 * Progress is forwarded only when it passes the highest count already reported, start events are
 * dropped, and success or final failure goes to the listener given to start().
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Mutable;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.networking.DownloadRetry;

public class RetryingFileDownload implements IFileDownload, FileDownloadListener {
    /* Decorates a file download, adding retry behavior */

    private final TimeoutFileDownloadFactory mDownloadFactory;
    /**
     * Created on the first retry and then reused across attempts; whether it exists also selects
     * the timeout in start().
     */
    private DownloadRetry mDownloadRetry;
    private FileDownloadListener mFileDownloadListener;
    private IFileDownload mFileDownload;
    private long mBytesReceived;
    private final RunnableQueue mDelayedRetryQueue;
    /**
     * Not reset between attempts: if the first attempt reported 500 bytes and the retry reports
     * 200 and then 400, neither is forwarded, while 600 is.
     */
    private long mHighestNotifiedReceivedBytes = 0;
    private int mRetryGeneration = 0;

    public interface TimeoutFileDownloadFactory {
        IFileDownload getFileDownload(int timeoutSeconds);
    }

    public RetryingFileDownload(TimeoutFileDownloadFactory downloadFactory,
            RunnableQueue delayedRetryQueue) {
        mDownloadFactory = downloadFactory;
        mDelayedRetryQueue = delayedRetryQueue;
    }

    @Override
    public void cancel() {
        // Bumping the generation makes any retry already posted to the delayed queue see a
        // mismatch and do nothing.
        mRetryGeneration++;
        if (mFileDownload != null) {
            mFileDownload.cancel();
        }
    }

    @Override
    public void onDownloadProgress(IFileDownload download, long bytesDownloaded, long bytesTotal) {
        mBytesReceived = bytesDownloaded;
        if (mHighestNotifiedReceivedBytes < bytesDownloaded) {
            mHighestNotifiedReceivedBytes = bytesDownloaded;
            if (mFileDownloadListener != null) {
                mFileDownloadListener.onDownloadProgress(this, bytesDownloaded, bytesTotal);
            }
        }
    }

    @Override
    public void onFailedDownload(IFileDownload download, int errorType, Exception exception) {
        // Integer division makes any status from 200 to 299 count, so 204/100 is 2; such a status
        // arriving as a failure is retried instead of reported.
        boolean success = (errorType/100) == 2;

        if (DownloadRetry.isRetryableFailureHTTPStatus(errorType) || success) {
            retryDownloadWithStatusCode(errorType, exception);
        } else {
            mFileDownloadListener.onFailedDownload(this, errorType, exception);
        }
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload download, String path,
            int lastHttpStatusCode) {
        // A success that carries a retryable status becomes a retry instead of being reported.
        if (DownloadRetry.isRetryableFailureHTTPStatus(lastHttpStatusCode)) {
            retryDownloadWithStatusCode(lastHttpStatusCode, null);
            return;
        }

        if (mFileDownloadListener != null) {
            mFileDownloadListener.onSucceedDownloadToPath(this, path, lastHttpStatusCode);
        }
    }

    /**
     * Retries a network download it's considered retriable by {@link DownloadRetry},
     * Otherwise it propagates the failure to the listener {@link FileDownloadListener}
     */
    private void retryDownloadWithStatusCode(final int statusCode, final Exception exception) {
        if (mDownloadRetry == null) {
            mDownloadRetry = new DownloadRetry();
        }

        Mutable<Float> secondsToSleep = new Mutable<>(0.0f);

        boolean shouldRetry;

        // start() resets mBytesReceived, so this counts bytes from the latest attempt only.
        if (mBytesReceived > 0) {
            shouldRetry = mDownloadRetry.shouldRetry(mBytesReceived, secondsToSleep);
        } else {
            shouldRetry = mDownloadRetry.shouldRetry(secondsToSleep);
        }

        // For example, 1.5 seconds becomes 1500 ms; any fraction of a millisecond is dropped.
        long msToSleep = (long)(secondsToSleep.getValue() * 1000);

        if (shouldRetry) {
            final int generation = mRetryGeneration;
            mDelayedRetryQueue.postDelayed(msToSleep, () -> {
                if (generation == mRetryGeneration) {
                    start(mFileDownloadListener);
                }
            });
            return;
        }

        if (mFileDownloadListener != null) {
            mFileDownloadListener.onFailedDownload(this, statusCode, exception);
        }
    }

    @Override
    public void start(FileDownloadListener listener) {
        mBytesReceived = 0;
        // The first attempt runs before any retry and uses a 5 second timeout; once a retry object
        // exists, later attempts use 60 seconds.
        int shortTimeout = mDownloadRetry == null ? 1 : 0;

        mFileDownloadListener = listener;
        mFileDownload = mDownloadFactory.getFileDownload(
                shortTimeout == 1 ? 5 : 60);
        mFileDownload.start(this);
    }

    @Override
    public void onStart(IFileDownload download) {
        // Start events are not forwarded
    }
}
