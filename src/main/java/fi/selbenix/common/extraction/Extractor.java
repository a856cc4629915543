package fi.selbenix.common.extraction;

import streams.StreamUtils;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Extracts files from a compressed file onto the filesystem. Passing files through the abstraction
 * offered by this interface allows for them to be extracted as streams rather than having them in
 * memory at once.
 */
public abstract class Extractor {
    /**
     * Size of both the read buffer in extractInternal and each output file's write buffer, so one
     * read fills at most one buffered write.
     */
    private static final int BUFFER_MAX = 1024 * 8;
    private Listener mListener;

    /**
     * These callbacks are called while an extraction occurs.
     */
    public abstract static class Listener {
        /**
         * Called when the extraction has finished.
         *
         * @param extractor - the extractor in use
         * @param successful - whether the extraction was successful
         */
        public void onComplete(Extractor extractor, boolean successful) {

        }

        /**
         * Called when a file is about to be extracted from the stream. Implement to return true if
         * the file should be extracted.
         *
         * @param filePath - the relative path of the file being extracted
         * @param size - the size of the file in bytes
         * @return whether this file should be extracted
         */
        public boolean shouldExtractFile(String filePath, long size) {
            // With no override every file entry is extracted; directories never reach this
            // callback.
            return true;
        }

        /**
         * Called when a file has been extracted from the stream onto the destination.
         *
         * @param filePath - the path of the file relative to the destination directory
         */
        public void onExtractedFile(String filePath) {

        }

        /**
         * Called when the extraction begins.
         */
        public void onStart() {

        }
    }

    /**
     * Extracts a compressed file to the designated destinationBaseDir directory
     *
     * @param zipFilePath      - path of the compressed file to extract
     * @param destinationBaseDir - the target folder to place the extracted files at the end of the process
     * @return whether the extraction succeeded
     */
    public boolean extract(File zipFilePath, File destinationBaseDir) {
        // The stream opened here is closed only through the compressed stream that wraps it, at
        // the end of extractInternal.
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(zipFilePath);
        } catch (IOException fileNotFoundException) {
            // A missing or unreadable archive returns false before onStart, so the listener gets
            // neither onStart nor onComplete.
            Log.error(fileNotFoundException);
            return false;
        }

        return extract(inputStream, destinationBaseDir);
    }

    /**
     * Allows a listener to be set to listen in on extractions.
     *
     * @param listener - the listener
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Files are written beneath destinationBaseDir, which is created if absent and rejected if it
     * is a plain file.
     */
    public boolean extract(InputStream inputStream, File destinationBaseDir) {
        return extract(inputStream, new FileSystemFileReceiver(destinationBaseDir));
    }

    /**
     * Adapts one archive format to the entry-then-data loop in extractInternal: after
     * getNextEntry, read returns that entry's bytes until -1.
     */
    public abstract static class CompressedInputStream implements Closeable {
        public CompressedInputStream(InputStream inputStream) {
        }

        public abstract CompressedEntry getNextEntry() throws IOException;

        public abstract int read(byte[] buffer, int offset, int length) throws IOException;

        @Override
        abstract public void close() throws IOException;
    }

    /**
     * Format-independent view of one archive entry.
     */
    public abstract static class CompressedEntry {

        public String getFileName() {
            String name = getRelativePath();
            // Splits only on the platform separator, so an entry path using a different separator
            // comes back whole.
            int pos = name.lastIndexOf(File.separatorChar);
            if (pos == -1) {
                return name;
            }
            return name.substring(pos + 1);
        }

        public abstract String getRelativePath();

        public abstract long getSize();

        public abstract boolean isDirectory();
    }

    /**
     * Writes each entry to a temp file beside its target and renames it into place, so a partly
     * written entry never appears under its final name.
     */
    public static class FileSystemFileReceiver implements FileReceiver {

        final File mDestinationBaseDir;
        File mTempFile = null;
        File mDestinationFile = null;
        BufferedOutputStream mFileOutputStream = null;

        public FileSystemFileReceiver(File baseDir) {
            mDestinationBaseDir = baseDir;
        }

        @Override
        public boolean prepareReceiving() {
            if (mDestinationBaseDir.exists() && mDestinationBaseDir.isFile()) {
                Log.error("Cannot extract to destination - path exists and is a file: " + mDestinationBaseDir);
                return false;
            }

            if (!mDestinationBaseDir.exists() && !mDestinationBaseDir.mkdirs()) {
                Log.error("Couldn't create destination directory at " + mDestinationBaseDir);
                return false;
            }

            Log.debug("Extracting to " + mDestinationBaseDir);

            return true;
        }

        @Override
        public boolean beginReceivingFile(String filePath) {
            // Begin and end must alternate strictly; a second begin without end trips these.
            Assertions.assertTrue(mTempFile == null);
            Assertions.assertTrue(mDestinationFile == null);
            Assertions.assertTrue(mFileOutputStream == null);

            // filePath comes from the archive and may contain ".." segments or be absolute, hence
            // the check below.
            File destinationFile = new File(mDestinationBaseDir, filePath);

            if (!isInsideDestination(destinationFile)) {
                Log.error("Refusing to extract outside destination directory: " + filePath);
                return false;
            }

            mDestinationFile = destinationFile;

            File containingDirectory = mDestinationFile.getParentFile();

            if (!createDirectoriesIfNeeded(containingDirectory)) {
                Log.error("Could not create directory: " + containingDirectory.getAbsolutePath());
                return false;
            }

            try {
                // The temp file sits in the target's own directory, so the later rename stays on
                // one filesystem; its name starts with the target's name plus "-tmp", so even a
                // one-character name meets createTempFile's three-character prefix minimum.
                mTempFile = File.createTempFile(mDestinationFile.getName() + "-tmp", null, containingDirectory);
                mFileOutputStream = new BufferedOutputStream(new FileOutputStream(mTempFile), BUFFER_MAX);
            } catch (IOException ioException) {
                Log.error("Couldn't create temp file", ioException);
                return false;
            }

            return true;
        }

        @Override
        public boolean takeEphemeralFileData(byte[] buffer, int offset, int amount) {
            Assertions.assertTrue(mFileOutputStream != null);

            try {
                // Data is only buffered here; write errors may surface only when the stream is
                // flushed on close.
                mFileOutputStream.write(buffer, offset, amount);
            } catch (IOException ioException) {
                Log.error("Couldn't create write data to file", ioException);
                return false;
            }

            return true;
        }

        @Override
        public boolean endReceivingFile() {
            Assertions.assertTrue(mFileOutputStream != null);
            Assertions.assertTrue(mDestinationFile != null);

            // A failed close, such as a failed final flush, aborts before the existing file is
            // replaced.
            try {
                mFileOutputStream.close();
            } catch (IOException ioException) {
                Log.error("Couldn't close temp file " + mTempFile, ioException);
                mTempFile.delete();
                mTempFile = null;
                mDestinationFile = null;
                mFileOutputStream = null;
                return false;
            }

            // Replace any existing destination file with the finished temp file.
            mDestinationFile.delete();
            // State is cleared before the rename so that, even on failure, the receiver is ready
            // for the next begin.
            File tempFile = mTempFile;
            File destinationFile = mDestinationFile;

            mTempFile = null;
            mDestinationFile = null;
            mFileOutputStream = null;


            // Returns false if the rename fails, leaving the temp file on disk.
            if (tempFile != null && !tempFile.renameTo(destinationFile)) {
                Log.error("failed to rename " + tempFile + " -> " + destinationFile + ", exiting extractInternal");
                return false;
            }

            return true;
        }

        @Override
        public boolean foundDirectory(String directoryPath) {
            Assertions.assertTrue(mTempFile == null);
            Assertions.assertTrue(mDestinationFile == null);
            Assertions.assertTrue(mFileOutputStream == null);

            // Existing directories are accepted as they are; only missing ones are created.
            File newDirectory = new File(mDestinationBaseDir, directoryPath);

            if (!isInsideDestination(newDirectory)) {
                Log.error("Refusing to create directory outside destination directory: " + directoryPath);
                return false;
            }

            if (!newDirectory.exists() && !newDirectory.mkdirs()) {
                Log.error("Couldn't create destination directory for file: " + newDirectory);
                return false;
            }

            return true;
        }

        /**
         * Checks that an entry's target lies within the destination directory, so that entries
         * with ".." segments cannot write elsewhere.
         */
        private boolean isInsideDestination(File file) {
            try {
                String basePath = mDestinationBaseDir.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // Comparing against basePath plus the separator stops a sibling such as "out2"
                // from matching a base of "out". The base itself counts as inside.
                return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
            } catch (IOException ioException) {
                Log.error("Couldn't resolve path " + file, ioException);
                return false;
            }
        }

        private static boolean createDirectoriesIfNeeded(File dirs) {
            return dirs.exists() || dirs.mkdirs();
        }
    }

    public interface FileReceiver {
        boolean prepareReceiving();

        boolean beginReceivingFile(String filePath);

        boolean takeEphemeralFileData(byte[] buffer, int offset, int amount);

        boolean endReceivingFile();

        boolean foundDirectory(String directoryPath);
    }

    /**
     * Called once per extraction; the returned stream owns and closes the given input stream.
     */
    public abstract CompressedInputStream getCompressedStream(InputStream inputStream);

    /**
     * Extracts the compressed stream through the given receiver, notifying the listener when the
     * extraction starts and completes.
     */
    public boolean extract(InputStream inputStream, FileReceiver receiver) {
        // onStart fires before the destination is prepared, so onComplete(false) can follow even
        // when nothing was written.
        notifyListenerOnStart();

        boolean successful = extractInternal(inputStream, receiver);

        notifyListenerOnComplete(this, successful);

        return successful;
    }

    /**
     * Reads every entry of the compressed stream and passes its files and directories to the
     * receiver.
     */
    private boolean extractInternal(InputStream inputStream, FileReceiver receiver) {
        // On this early return the input stream is never wrapped and is left open.
        if (!receiver.prepareReceiving()) {
            return false;
        }

        CompressedInputStream cis = getCompressedStream(inputStream);

        try {
            byte[] readBuffer = new byte[BUFFER_MAX];

            CompressedEntry currentEntry = null;
            int readSize = 0;

            while ((currentEntry = cis.getNextEntry()) != null) {
                String currentEntryName = currentEntry.getRelativePath();

                if (!currentEntry.isDirectory()) {
                    /*
                     * If a listener has been set, defer to them for whether to extract the file,
                     * otherwise just extract everything
                     */
                    if (!shouldExtractFileEntry(currentEntry)) {
                        Log.debug("Skipping file '" + currentEntry.getRelativePath() + "'.");
                        continue;
                    }

                    Log.debug("Extracting file '" + currentEntry.getRelativePath() + "'.");

                    // Any receiver failure aborts the whole extraction; files already renamed into
                    // place are kept.
                    if (!receiver.beginReceivingFile(currentEntryName)) {
                        return false;
                    }

                    // Reads until the current entry ends (-1), not the whole archive.
                    while ((readSize = cis.read(readBuffer, 0, BUFFER_MAX)) != -1) {
                        if (!receiver.takeEphemeralFileData(readBuffer, 0, readSize)) {
                            return false;
                        }
                    }

                    if (!receiver.endReceivingFile()) {
                        return false;
                    }

                    // Fires only after the file is fully renamed into place.
                    notifyListenerOnExtractedFile(currentEntryName);
                } else {
                    if (!receiver.foundDirectory(currentEntryName)) {
                        return false;
                    }
                }
            }

            Log.verbose("no more entries in stream");
        } catch (IOException e) {
            Log.error("Extract failed: " + e.getMessage(), e);
            return false;
        } finally {
            // Runs on every exit from the try, including the early returns inside the loop.
            StreamUtils.closeQuietly(cis);
        }

        return true;
    }

    /**
     * Notifies the listener that a certain file has been extracted.
     */
    private void notifyListenerOnExtractedFile(String path) {
        if (mListener != null) {
            mListener.onExtractedFile(path);
        }
    }

    /**
     * Notifies the listener that an extraction has begun.
     */
    private void notifyListenerOnStart() {
        if (mListener != null) {
            mListener.onStart();
        }
    }

    /**
     * Notifies the listener that an extraction has ended.
     */
    private void notifyListenerOnComplete(Extractor extractor, boolean success) {
        if (mListener != null) {
            mListener.onComplete(extractor, success);
        }
    }

    /**
     * Checks whether a given file entry in a compressed file should be extracted, using the
     * entry's relative path and size.
     */
    private boolean shouldExtractFileEntry(CompressedEntry extractedEntry) {
        if (mListener != null) {
            return mListener.shouldExtractFile(extractedEntry.getRelativePath(), extractedEntry.getSize());
        }
        // A null listener means every file is extracted.
        return true;
    }
}
