package fi.selbenix.maggio.reader.loading;

/**
 * A network failure of the issue download. The data downloaded so far is kept, so the download
 * can be continued later.
 */
public class DownloadErrorException extends Exception {
    /**
     * Only a message is kept; there is no cause.
     */
    public DownloadErrorException(String message) {
        super(message);
    }
}
