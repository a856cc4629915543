package fi.selbenix.richiefetch.download;

/**
 * Every callback names its download, so one listener can serve many downloads.
 */
public interface FileDownloadListener {
    void onStart(IFileDownload download);

    void onDownloadProgress(IFileDownload download, long bytesDownloaded, long bytesTotal);

    /**
     * statusOrError is the HTTP status, or -1 when the failure was not an HTTP one.
     */
    void onFailedDownload(IFileDownload download, int statusOrError, Exception exception);

    void onSucceedDownloadToPath(IFileDownload download, String path, int lastHttpStatusCode);
}
