/*
 * Converts between absolute paths under one root directory and RelativePath objects, in both
 * directions.
 */
package fi.selbenix.common.files;

import java.io.File;
import java.util.HashMap;

public class RelativePathFactory {
    private final String mRootPath;

    public RelativePathFactory(String rootPath) {
        // The trailing slash makes the prefix test match whole directory names: with root "/data"
        // stored as "/data/", "/data/a/b" gives "a/b" while "/database/x" gives null.
        if (!rootPath.endsWith("/")) {
            mRootPath = rootPath + "/";
        } else {
            mRootPath = rootPath;
        }
    }

    public RelativePath relativePath(String absolutePath) {
        if (!absolutePath.startsWith(mRootPath)) {
            return null;
        }

        String relativePath = absolutePath.substring(mRootPath.length());

        // Every path made here uses the root identifier "Default".
        return new RelativePath("Default", relativePath, absolutePath);
    }

    public RelativePath relativePath(HashMap<String, String> dictionaryRepresentation) {
        RelativePath relativePath = new RelativePath(dictionaryRepresentation);
        String relative = relativePath.relativePath();

        if (relative == null) {
            return null;
        }

        // Resolves the stored relative path against this factory's root to recreate the absolute
        // path.
        File file = new File(mRootPath, relative);
        relativePath.setAbsolutePath(file.getAbsolutePath());

        return relativePath;
    }
}
