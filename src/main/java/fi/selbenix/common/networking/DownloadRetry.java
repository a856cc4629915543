package fi.selbenix.common.networking;

import fi.selbenix.common.Mutable;

import java.util.Random;

/**
 * Keeps track of retry attempts and decides whether a failed download should be retried,
 * computing the retry delay with exponential backoff and jitter.
 */
public class DownloadRetry {
    private static final int MAX_RETRY_DELAY = 8; // Maximum delay, in seconds.
    private static final int MAX_TRY_COUNT = 5;
    private static final int MIN_RETRY_DELAY = 2; // Minimum delay, in seconds.
    private int mRetryCount;
    private float mRetryDelayInSeconds;
    private long mPreviousBytesReceived;

    public DownloadRetry() {
        mRetryCount = 0;
        mRetryDelayInSeconds = 0;
        mPreviousBytesReceived = 0;
    }

    /**
     * Gets whether the failed HTTP status is retryable or not.
     *
     * @param statusCode the HTTP status code.
     * @return true if the failed HTTP status is retryable, otherwise false.
     */
    public static boolean isRetryableFailureHTTPStatus(int statusCode) {
        // Only 4xx status codes are non-retryable but 429 - too many requests should be retried.
        int statusClass = statusCode / 100;
        // A status of 0 counts as retryable along with every 5xx and 429; all other codes,
        // including 2xx, 3xx and the rest of 4xx, return false.
        return statusCode == 0 || statusClass == 5 || statusCode == 429;
    }

    /**
     * Advances the stored base delay and returns it with jitter added. The first call raises 0 to
     * the 2 second minimum.
     */
    private Float jitteredRetryDelay() {
        if (mRetryDelayInSeconds < MIN_RETRY_DELAY) {
            mRetryDelayInSeconds = MIN_RETRY_DELAY;
        } else if (mRetryDelayInSeconds > MAX_RETRY_DELAY) {
            mRetryDelayInSeconds = MAX_RETRY_DELAY;
        } else {
            // The delay doubles from the current value: 2 becomes 4, then 8, and a later call with
            // 8 already set doubles it to 16, which the next call clamps back to 8.
            mRetryDelayInSeconds *= 2;
        }
        // Adds up to 50% random jitter, so a base delay of 4 yields a value in the range from 4 to
        // 6 seconds.
        float newRetryDelay = mRetryDelayInSeconds + 0.5F * mRetryDelayInSeconds * new Random().nextFloat();
        return Float.valueOf(newRetryDelay);
    }

    /**
     * Increments the retry count and, if another attempt is allowed, sets the delay the
     * caller should wait before retrying.
     *
     * @param currentDelay a holder that is set to the amount of time client
     *                     should wait before retrying. Only valid if the method
     *                     returns true.
     * @return true if the caller should retry otherwise false.
     */
    public boolean shouldRetry(Mutable<Float> currentDelay) {
        mRetryCount++;
        // The counter increments before this check, so only four calls return true: the fifth call
        // and every later call return false.
        if (mRetryCount >= MAX_TRY_COUNT) {
            return false;
        }
        currentDelay.setValue(jitteredRetryDelay());
        return true;
    }

    /**
     * Retries immediately (zero delay) if some progress has been made since the previous call,
     * otherwise behaves like {@link #shouldRetry(Mutable)}.
     *
     * @param bytesReceived number of bytes currently received.
     * @param currentDelay  a holder that is set to the amount of time client
     *                      should wait before retrying. Only valid if the method
     *                      returns true.
     * @return true if the caller should retry otherwise false.
     */
    public boolean shouldRetry(long bytesReceived, Mutable<Float> currentDelay) {
        // Any change in the byte count counts as progress, and the retry counter is not touched,
        // so a download that keeps advancing can retry without limit.
        if (mPreviousBytesReceived != bytesReceived) {
            mPreviousBytesReceived = bytesReceived;
            currentDelay.setValue(0F);
            return true;
        }
        return shouldRetry(currentDelay);
    }
}
