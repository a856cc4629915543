package fi.selbenix.richiefetch.download;

/**
 * Makes the download of one manifest file, identified by its hash, to destinationPath.
 */
public interface IManifestFileDownloadFactory {
    /**
     * size is the manifest's byte count, or -1 when it is unknown.
     */
    IFileDownload getFileDownload(String url, String hashId, long size, String destinationPath, boolean allowsCellularAccess);
}
