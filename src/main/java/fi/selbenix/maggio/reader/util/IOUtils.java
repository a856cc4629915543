/*
 * Closes streams and abandons atomic-file writes, logging checked failures rather than passing
 * them on to the caller.
 */
package fi.selbenix.maggio.reader.util;

import fi.selbenix.common.Log;

import java.io.Closeable;
import java.io.FileOutputStream;

import androidx.core.util.AtomicFile;

public class IOUtils
{
    private IOUtils()
    {
    }

    public static void closeSilently(Closeable closeable)
    {
        if (closeable != null)
        {
            // Unchecked exceptions are logged and rethrown, while checked ones such as IOException
            // are only logged as warnings. A null argument is ignored.
            try
            {
                closeable.close();
            }
            catch (RuntimeException runtimeException)
            {
                Log.error("unexpected error from close", runtimeException);
                throw runtimeException;
            }
            catch (Exception exception)
            {
                Log.warn("exception during close", exception);
            }
        }
    }

    public static void failSilently(AtomicFile failWrite, FileOutputStream fileOutputStream) {
        if (failWrite != null)
        {
            try
            {
                // AtomicFile.failWrite closes the stream and deletes the partly written new file,
                // which leaves the previous contents in place. Any exception it throws is logged
                // and swallowed.
                failWrite.failWrite(fileOutputStream);
            }
            catch (Exception exception)
            {
                Log.warn("exception during failWrite", exception);
            }
        }
    }
}
