/*
 * Makes the download of a manifest's files, reporting to the given listener.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;

public interface IFilesDownloadFactory {
    FilesDownload startedDownloadForManifest(Manifest manifest, FilesDownload.FilesDownloadListener listener);
}
