package fi.selbenix.richiefetch.download;

/**
 * Makes the network download of one URL to destinationPath.
 */
public interface IFileDownloadFactory {
    /**
     * Takes no hash or size, only the URL to fetch.
     */
    IFileDownload getFileDownload(String url, String destinationPath, boolean allowsCellularAccess);
}
