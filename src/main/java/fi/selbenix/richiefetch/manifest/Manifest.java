package fi.selbenix.richiefetch.manifest;

import java.util.Collections;
import java.util.List;

/**
 * The files that make up one download, in manifest order.
 */
public class Manifest {
    private final List<ManifestFile> mFiles;

    public Manifest(List<ManifestFile> files) {
        // This is a read-only view, so later changes to the passed list still show through.
        mFiles = Collections.unmodifiableList(files);
    }

    public List<ManifestFile> getFiles() {
        return mFiles;
    }
}
