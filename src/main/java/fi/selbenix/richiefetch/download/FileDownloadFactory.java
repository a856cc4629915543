package fi.selbenix.richiefetch.download;

import fi.selbenix.ads.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.RunnableQueue;

/**
 * Network downloads through the app's download queue, retried with back-off (the retries are
 * posted on the given queue). The queue has no per-network control, so allowsCellularAccess does
 * not change the request, and it is not a queue priority: these downloads queue normally.
 */
public class FileDownloadFactory implements IFileDownloadFactory {
    private final AppdataNetworking mAppdataNetworking;
    private final RunnableQueue mRetryQueue;

    public FileDownloadFactory(AppdataNetworking appdataNetworking, RunnableQueue retryQueue) {
        mAppdataNetworking = appdataNetworking;
        mRetryQueue = retryQueue;
    }

    @Override
    public IFileDownload getFileDownload(String url, String destinationPath, boolean allowsCellularAccess) {
        // The lambda builds a new request for each timeout it is called with. allowsCellularAccess
        // is not passed on, as the class comment says.
        return new RetryingFileDownload(
                timeoutSeconds -> new DownloadQueueFileDownload(url, timeoutSeconds, destinationPath, mAppdataNetworking, false),
                mRetryQueue);
    }
}
