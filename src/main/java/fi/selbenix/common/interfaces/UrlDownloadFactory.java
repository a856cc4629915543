package fi.selbenix.common.interfaces;

import java.io.File;
import java.net.URL;

import fi.selbenix.common.urldownload.URLDownload;

/**
 * Makes the URLDownloads that a queue runs: to a destination file or to memory.
 */
public interface UrlDownloadFactory {
    URLDownload downloadToFile(URL url, File destinationFile);

    URLDownload downloadToMemory(URL url);
}
