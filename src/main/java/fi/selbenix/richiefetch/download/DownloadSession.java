/*
 * Builds and starts a FilesDownload for a manifest, mapping each manifest file to a destination
 * under a fixed directory. A per-file factory lambda resolves the destination path and rejects any
 * path that would land outside that directory. It then hands creation of the actual download to
 * the manifest file download factory, passing the file's URL, hash id, size and the
 * cellular-access flag.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestFile;

import java.io.File;
import java.io.IOException;

public class DownloadSession implements IFilesDownloadFactory {
    private final IManifestFileDownloadFactory mManifestFileDownloadFactory;
    private final String mDestinationDir;
    private final Boolean mAllowsCellularAccess;

    public DownloadSession(IManifestFileDownloadFactory manifestFileDownloadFactory,
                           String destinationDir,
                           boolean allowsCellularAccess) {
        mManifestFileDownloadFactory = manifestFileDownloadFactory;
        mDestinationDir = destinationDir;
        mAllowsCellularAccess = allowsCellularAccess;
    }

    @Override
    public FilesDownload startedDownloadForManifest(Manifest manifest, FilesDownload.FilesDownloadListener listener) {
        FilesDownload.FileDownloadFactory factory = (ManifestFile file) -> {
            File destinationFile = new File(mDestinationDir, file.getRelativePath());
            if (!isInsideDestinationDir(destinationFile)) {
                // Returning null makes FilesDownload fail the whole batch before any file starts.
                return null;
            }
            String destinationPath = destinationFile.getAbsolutePath();
            return mManifestFileDownloadFactory.getFileDownload(file.getRemoteUrl(), file.getHashId(), file.getSize(), destinationPath, mAllowsCellularAccess);
        };
        FilesDownload filesDownload = new FilesDownload(manifest.getFiles(), factory);
        filesDownload.start(listener);
        return filesDownload;
    }

    private boolean isInsideDestinationDir(File destinationFile) {
        try {
            String basePath = new File(mDestinationDir, "").getCanonicalPath();
            // Appending the separator stops a sibling directory from matching the prefix. For
            // example, a base of /data/a would otherwise accept /data/ab/file.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return destinationFile.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
}
