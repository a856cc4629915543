/*
 * Adapts Apache Commons Compress tar reading to the streaming contract of Extractor.
 * getCompressedStream wraps the raw input in a TarArchiveInputStream, and that one stream serves
 * both entry headers and entry bytes. Extractor's loop calls getNextEntry, then read until it
 * returns -1, then getNextEntry again, so each read only sees the bytes of the entry most recently
 * returned.
 */
package fi.selbenix.common.extraction;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tar format Extractor; all per-entry work is done in TarArchiveInputStream.
 */
public class Untar extends Extractor {

    public Untar() {
        super();
    }

    @Override
    public CompressedInputStream getCompressedStream(InputStream inputStream) {
        return new UntarCompressedInputStream(inputStream);
    }

    public class UntarCompressedInputStream extends CompressedInputStream {

        private TarArchiveInputStream mTarInputStream;

        public UntarCompressedInputStream(InputStream inputStream) {
            super(inputStream);
            mTarInputStream = new TarArchiveInputStream(inputStream);
        }

        @Override
        public CompressedEntry getNextEntry() throws IOException {
            TarArchiveEntry tarEntry = (TarArchiveEntry) mTarInputStream.getNextEntry();
            // A null entry means the archive has no more entries, which ends Extractor's
            // extraction loop.
            if (tarEntry == null) {
                return null;
            }
            return new UntarCompressedEntry(tarEntry, null);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // TarArchiveInputStream returns -1 at the end of the current entry rather than at the
            // end of the archive, which is what ends Extractor's per-file read loop.
            return mTarInputStream.read(buffer, offset, length);
        }

        @Override
        public void close() throws IOException {
            mTarInputStream.close();
        }
    }

    public class UntarCompressedEntry extends CompressedEntry {

        private TarArchiveEntry mTarEntry;

        public UntarCompressedEntry(TarArchiveEntry tarEntry, UntarAccessMarker accessMarker) {
            this(tarEntry);
        }

        private UntarCompressedEntry(TarArchiveEntry tarEntryInit) {
            mTarEntry = tarEntryInit;
        }

        @Override
        public String getRelativePath() {
            // The name is the path stored in the tar header; FileSystemFileReceiver resolves it
            // against the destination and refuses paths that land outside it.
            return mTarEntry.getName();
        }

        @Override
        public long getSize() {
            // The size read from the entry header, passed to the listener's shouldExtractFile.
            return mTarEntry.getSize();
        }

        @Override
        public boolean isDirectory() {
            return mTarEntry.isDirectory();
        }
    }

}
