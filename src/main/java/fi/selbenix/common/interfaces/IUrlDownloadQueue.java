package fi.selbenix.common.interfaces;

import fi.selbenix.common.urldownload.URLDownload;

/**
 * A queue that runs URLDownloads, a limited number at a time.
 */
public interface IUrlDownloadQueue {
    UrlDownloadFactory getUrlDownloadFactory();

    void queueDownload(URLDownload download);

    void queueDownload(URLDownload download, boolean prioritized);

    void prioritizeDownloadWithCancellationOfPreviousInstances(URLDownload download);

    void cancelAllDownloads();

    void setMaxConcurrentDownloads(int maxConcurrentDownloads);
}
