/*
 * Adapts java.util.zip reading to the streaming contract of Extractor, in the same way as Untar.
 * One ZipInputStream yields both entry headers and entry bytes: getNextEntry moves to the next
 * entry's header, and read returns that entry's data until -1. Extractor depends on this order,
 * reading each file entry fully before asking for the next one.
 */
package fi.selbenix.common.extraction;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip extends Extractor {

    public Unzip() {
        super();
    }

    @Override
    public CompressedInputStream getCompressedStream(InputStream inputStream) {
        return new UnzipCompressedInputStream(inputStream);
    }

    public class UnzipCompressedInputStream extends CompressedInputStream {

        private ZipInputStream mZipInputStream;

        public UnzipCompressedInputStream(InputStream inputStream) {
            super(inputStream);
            // The buffer batches small reads from the caller's stream while ZipInputStream parses
            // headers and inflates data.
            mZipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
        }

        @Override
        public CompressedEntry getNextEntry() throws IOException {
            ZipEntry zipEntry = mZipInputStream.getNextEntry();
            if (zipEntry == null) {
                return null;
            }
            return new UnzipCompressedEntry(zipEntry, null);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // ZipInputStream returns -1 at the end of the current entry, which ends Extractor's
            // per-file read loop.
            return mZipInputStream.read(buffer, offset, length);
        }

        @Override
        public void close() throws IOException {
            mZipInputStream.close();
        }
    }

    public class UnzipCompressedEntry extends CompressedEntry {

        private ZipEntry mZipEntry;

        public UnzipCompressedEntry(ZipEntry zipEntry, UnzipAccessMarker accessMarker) {
            this(zipEntry);
        }

        private UnzipCompressedEntry(ZipEntry zipEntryInit) {
            mZipEntry = zipEntryInit;
        }

        @Override
        public String getRelativePath() {
            return mZipEntry.getName();
        }

        @Override
        public long getSize() {
            // ZipEntry reports -1 when the size is not known from the header, and that value
            // reaches the listener's shouldExtractFile unchanged.
            return mZipEntry.getSize();
        }

        @Override
        public boolean isDirectory() {
            return mZipEntry.isDirectory();
        }
    }
}
