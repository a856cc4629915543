/*
 * Identifies a file by a root identifier plus a path relative to that root, and may also carry a
 * resolved absolute path. Equality and hashing use only the root identifier and relative path, so
 * two instances resolved to different absolute paths still compare equal. dictionaryRepresentation
 * stores those same two fields, and the map constructor rebuilds them with a null absolute path
 * until setAbsolutePath is called.
 */
package fi.selbenix.common.files;

import java.util.HashMap;

public class RelativePath {
    private final String ROOT_ID_KEY = "rootIdentifier";
    private final String RELATIVE_PATH_KEY = "relativePath";

    private final String mRootIdentifier;
    private final String mRelativePath;
    private String mAbsolutePath;

    public RelativePath(String rootIdentifier, String relativePath, String absolutePath) {
        mRootIdentifier = rootIdentifier;
        mRelativePath = relativePath;
        mAbsolutePath = absolutePath;
    }

    public String absolutePath() {
        return mAbsolutePath;
    }

    public HashMap<String, String> dictionaryRepresentation() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put(ROOT_ID_KEY, mRootIdentifier);
        hashMap.put(RELATIVE_PATH_KEY, mRelativePath);
        return hashMap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RelativePath other = (RelativePath)o;

        return (other.mRootIdentifier.equals(mRootIdentifier) && other.mRelativePath.equals(mRelativePath));
    }

    @Override
    public int hashCode() {
        // The XOR combines the two fields that equals compares, so equal objects get equal hashes.
        return mRootIdentifier.hashCode() ^ mRelativePath.hashCode();
    }

    public String relativePath() {
        return mRelativePath;
    }

    public void setAbsolutePath(String absolutePath) {
        mAbsolutePath = absolutePath;
    }

    /**
     * The absolute path stays null here; RelativePathFactory sets it from its own root.
     */
    public RelativePath(HashMap<String, String> dictionaryRepresentation) {
        mRootIdentifier = dictionaryRepresentation.get(ROOT_ID_KEY);
        mRelativePath = dictionaryRepresentation.get(RELATIVE_PATH_KEY);
    }
}
