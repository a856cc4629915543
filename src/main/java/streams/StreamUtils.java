package streams;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Closing that ignores errors, for clean-up paths where a failed close changes nothing.
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * Null does nothing. An IOException from close is swallowed; other exceptions still propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Flushes before closing, so buffered data is written; errors of either step are ignored.
     */
    public static void closeOutputQuietly(OutputStream outputStream) {
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.flush();
        } catch (IOException ignored) {
        }
        // Runs even when flush failed, so the stream still gets closed.
        closeQuietly(outputStream);
    }
}
