package fi.selbenix.common.urldownload;

/**
 * Told how much of a response has arrived so far.
 */
public interface ProgressListener {
    /**
     * expectedContentLength is the length the response announced; bytesReceived counts the bytes
     * that have arrived.
     */
    void onProgressUpdate(long bytesReceived, long expectedContentLength);
}
