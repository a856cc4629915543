package fi.selbenix.richiefetch.download;

/**
 * Progress of one file of a FilesDownload.
 */
public class FileDownloadState {
    /**
     * 0 not started, 1 started, 2 finished or failed.
     */
    public int downloadState;
    /**
     * Bytes received so far for this file.
     */
    public long totalBytesReceived;
}
