/*
 * Manages one current MRAID script file, named prefix plus extension, in a base directory. It
 * writes the script text to that file and deletes every other file in the directory that has the
 * same extension.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.io.FilenameFilter;

class MraidFiles {
    private final File mBaseDirectory;
    private final File mMraidFile;
    private final String mFilenameSuffix;

    public MraidFiles(File baseDirectory, String prefix, String extension) {
        mBaseDirectory = baseDirectory;
        // E.g. prefix "a" and extension ".js" give the file "a.js" in the base directory.
        mMraidFile = new File(baseDirectory, prefix + extension);
        mFilenameSuffix = extension;
    }

    public File getMraidFile() {
        return mMraidFile;
    }

    public void removeOldMraidFiles() {
        // Remove old mraid files
        File[] oldMraidFiles = mBaseDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(mFilenameSuffix);
            }
        });

        if (oldMraidFiles != null && oldMraidFiles.length > 0) {
            for (File oldMraidFile : oldMraidFiles) {
                // Compared by name only, so the current file is always kept.
                if (!oldMraidFile.getName().equals(mMraidFile.getName())) {
                    String oldMraidFileName = oldMraidFile.getName();
                    Log.debug("Deleting old MRAID file: " + oldMraidFileName);
                    // A failed delete is logged and the loop continues with the remaining files.
                    if (!oldMraidFile.delete()) {
                        Log.error("Could not delete file: " + oldMraidFileName);
                    }
                }
            }
        }
    }

    /**
     * Overwrites the current file with the given script text.
     */
    public void saveMraid(final String mraidJSStr) {
        Helpers.saveStringToDisk(mMraidFile, mraidJSStr);
    }
}
