package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Extracts the Archive.tar into a directory on a background thread, while the file may
 * still be growing: reading waits for more bytes until the source file size is reached. Encrypted
 * archives are decrypted as a stream by the given DataProcessor. Listener calls arrive on the main
 * thread.
 */
public class ArchiveExtractor {
    public interface Listener {
        void onExtractedFile(ArchiveExtractor archiveExtractor, String relativeFilePath);

        void onExtractionFailed(ArchiveExtractor archiveExtractor, Exception error);

        void onExtractionSucceeded(ArchiveExtractor archiveExtractor);
    }

    private static final int BUFFER_SIZE = 8192;
    /**
     * Longest wait for a note of new bytes before the file length is looked at again.
     */
    private static final long POLL_INTERVAL_MS = 500;

    private final Object mLock = new Object();
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;
    private long mSourceFileSize = -1;
    private volatile boolean mCancelled;

    public ArchiveExtractor() {
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The final size of the source file; reading ends there. Unknown (-1) until set.
     */
    public void setSourceFileSize(long sourceFileSize) {
        synchronized (mLock) {
            mSourceFileSize = sourceFileSize;
            mLock.notifyAll();
        }
    }

    /**
     * Wakes the extraction up after more bytes were written to the source file.
     */
    public void noteBytesAreReadableFromSourceFile() {
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    public void cancel() {
        synchronized (mLock) {
            mCancelled = true;
            mLock.notifyAll();
        }
    }

    public void startExtracting(final File sourceFile, final File destinationDirectory, final DataProcessor dataProcessor) {
        Thread thread = new Thread(() -> extract(sourceFile, destinationDirectory, dataProcessor), "ArchiveExtractor");
        thread.start();
    }

    private void extract(File sourceFile, File destinationDirectory, DataProcessor dataProcessor) {
        try (InputStream growing = new GrowingFileInputStream(sourceFile);
             InputStream source = dataProcessor != null ? new ProcessingInputStream(growing, dataProcessor) : growing;
             TarArchiveInputStream tar = new TarArchiveInputStream(source)) {
            if (!destinationDirectory.exists() && !destinationDirectory.mkdirs()) {
                throw new IOException("Couldn't create extraction directory " + destinationDirectory);
            }
            String basePath = destinationDirectory.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[BUFFER_SIZE];
            TarArchiveEntry entry;
            while ((entry = tar.getNextTarEntry()) != null) {
                String relativePath = entry.getName();
                File destination = new File(destinationDirectory, relativePath);
                if (!destination.getCanonicalPath().startsWith(basePath)) {
                    throw new IOException("Archive entry outside the extraction directory: " + relativePath);
                }
                if (entry.isDirectory()) {
                    if (!destination.isDirectory() && !destination.mkdirs()) {
                        throw new IOException("Couldn't create directory " + destination);
                    }
                    continue;
                }
                File parent = destination.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Couldn't create directory " + parent);
                }
                // Written beside the target and renamed, so a reader never sees a partial file.
                File temp = new File(parent, destination.getName() + ".part");
                try (OutputStream out = new FileOutputStream(temp)) {
                    int read;
                    while ((read = tar.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                if (destination.exists() && !destination.delete() || !temp.renameTo(destination)) {
                    throw new IOException("Couldn't move extracted file to " + destination);
                }
                notifyExtractedFile(relativePath);
            }
            if (!mCancelled) {
                mMainThreadHandler.post(() -> {
                    if (mListener != null) {
                        mListener.onExtractionSucceeded(this);
                    }
                });
            }
        } catch (final IOException | RuntimeException e) {
            if (mCancelled) {
                return;
            }
            Log.error("Extraction failed", e);
            mMainThreadHandler.post(() -> {
                if (mListener != null) {
                    mListener.onExtractionFailed(this, e);
                }
            });
        }
    }

    private void notifyExtractedFile(final String relativePath) {
        if (mCancelled) {
            return;
        }
        mMainThreadHandler.post(() -> {
            if (mListener != null) {
                mListener.onExtractedFile(this, relativePath);
            }
        });
    }

    /**
     * Reads a file that another writer is still appending to. At the current end of the file it
     * waits until more bytes arrive, and it ends at the source file size once that is known.
     */
    private class GrowingFileInputStream extends InputStream {
        private final File mFile;
        private RandomAccessFile mRandomAccessFile;
        private long mPosition;

        GrowingFileInputStream(File file) {
            mFile = file;
        }

        @Override
        public int read() throws IOException {
            byte[] single = new byte[1];
            int read = read(single, 0, 1);
            return read == -1 ? -1 : single[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            synchronized (mLock) {
                while (true) {
                    if (mCancelled) {
                        throw new IOException("Extraction cancelled");
                    }
                    long sourceFileSize = mSourceFileSize;
                    if (sourceFileSize >= 0 && mPosition >= sourceFileSize) {
                        return -1;
                    }
                    long readable = mFile.length() - mPosition;
                    if (sourceFileSize >= 0) {
                        readable = Math.min(readable, sourceFileSize - mPosition);
                    }
                    if (readable > 0) {
                        break;
                    }
                    try {
                        mLock.wait(POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        throw new IOException("Extraction interrupted", e);
                    }
                }
            }
            if (mRandomAccessFile == null) {
                mRandomAccessFile = new RandomAccessFile(mFile, "r");
            }
            long readable = mFile.length() - mPosition;
            long sourceFileSize = mSourceFileSize;
            if (sourceFileSize >= 0) {
                readable = Math.min(readable, sourceFileSize - mPosition);
            }
            mRandomAccessFile.seek(mPosition);
            int read = mRandomAccessFile.read(buffer, offset, (int) Math.min(length, readable));
            if (read > 0) {
                mPosition += read;
            }
            return read;
        }

        @Override
        public void close() throws IOException {
            if (mRandomAccessFile != null) {
                mRandomAccessFile.close();
            }
        }
    }

    /**
     * Passes a stream through a DataProcessor chunk by chunk, and its processFinal at the end.
     */
    private static class ProcessingInputStream extends InputStream {
        private final InputStream mSource;
        private final DataProcessor mDataProcessor;
        private final byte[] mInput = new byte[BUFFER_SIZE];
        private final int[] mOffsetAndLength = new int[2];
        private byte[] mOutput;
        private int mOutputOffset;
        private int mOutputEnd;
        private boolean mFinished;

        ProcessingInputStream(InputStream source, DataProcessor dataProcessor) {
            mSource = source;
            mDataProcessor = dataProcessor;
        }

        @Override
        public int read() throws IOException {
            byte[] single = new byte[1];
            int read = read(single, 0, 1);
            return read == -1 ? -1 : single[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            while (mOutputOffset >= mOutputEnd) {
                if (mFinished) {
                    return -1;
                }
                int read = mSource.read(mInput, 0, mInput.length);
                if (read == -1) {
                    mFinished = true;
                    mOutput = mDataProcessor.processFinal();
                    if (mOutput == null) {
                        throw new IOException("Processing the archive failed");
                    }
                    mOutputOffset = 0;
                    mOutputEnd = mOutput.length;
                } else {
                    mOutput = mDataProcessor.process(mInput, 0, read, mOffsetAndLength);
                    if (mOutput == null) {
                        throw new IOException("Processing the archive failed");
                    }
                    mOutputOffset = mOffsetAndLength[0];
                    mOutputEnd = mOffsetAndLength[0] + mOffsetAndLength[1];
                }
            }
            int count = Math.min(length, mOutputEnd - mOutputOffset);
            System.arraycopy(mOutput, mOutputOffset, buffer, offset, count);
            mOutputOffset += count;
            return count;
        }

        @Override
        public void close() throws IOException {
            mSource.close();
        }
    }
}
