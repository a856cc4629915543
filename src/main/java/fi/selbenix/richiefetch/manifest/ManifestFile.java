package fi.selbenix.richiefetch.manifest;

/**
 * One file of a manifest: where it goes under the destination folder, where it is downloaded from,
 * the hash that identifies its content, and its size in bytes (-1 when unknown). Equality is
 * identity, so two entries with the same content stay two entries.
 */
public class ManifestFile {
    private final String mRelativePath;
    /**
     * Already resolved against the manifest's base URL by ManifestParser.
     */
    private final String mRemoteUrl;
    /**
     * Same hash means same content, which is how downloads and local copies are shared.
     */
    private final String mHashId;
    /**
     * -1 when the manifest gave no size.
     */
    private final long mSize;

    public ManifestFile(String relativePath, String remoteUrl, String hashId, long size) {
        mRelativePath = relativePath;
        mRemoteUrl = remoteUrl;
        mHashId = hashId;
        mSize = size;
    }

    public String getRelativePath() {
        return mRelativePath;
    }

    public String getRemoteUrl() {
        return mRemoteUrl;
    }

    public String getHashId() {
        return mHashId;
    }

    public long getSize() {
        return mSize;
    }
}
