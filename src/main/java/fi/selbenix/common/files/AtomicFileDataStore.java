package fi.selbenix.common.files;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bytes kept in one file that is replaced as a whole: a reader sees either the old or the new
 * content, never a half-written one.
 */
public class AtomicFileDataStore {
    /**
     * The methods are synchronized per instance. Two instances on the same file do not lock each
     * other out.
     */
    private final AtomicFile mFile;

    public AtomicFileDataStore(File file) {
        mFile = new AtomicFile(file);
    }

    /**
     * The stored bytes, or null when nothing has been stored.
     */
    public synchronized byte[] read() throws IOException {
        try {
            return mFile.readFully();
        } catch (FileNotFoundException e) {
            // A missing file means nothing has been stored yet.
            return null;
        }
    }

    public synchronized void write(byte[] data) throws IOException {
        FileOutputStream stream = mFile.startWrite();
        try {
            stream.write(data);
            // finishWrite replaces the old file only after the whole write, so a failure leaves
            // the old content readable.
            mFile.finishWrite(stream);
        } catch (IOException e) {
            // failWrite discards the partial new file, then the error is rethrown to the caller.
            mFile.failWrite(stream);
            throw e;
        }
    }
}
