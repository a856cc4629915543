package fi.selbenix.richiefetch.download;

/**
 * One file transfer: start reports to the listener, cancel stops it.
 */
public interface IFileDownload {
    /**
     * All callbacks of this transfer go to the given listener.
     */
    void start(FileDownloadListener listener);

    void cancel();
}
