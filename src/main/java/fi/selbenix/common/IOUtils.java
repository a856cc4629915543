/*
 * Deletes directory trees with Commons IO without letting exceptions escape: deleteDirQuietly
 * works synchronously and logs a warning, and deleteDirQuietlyInBackground runs repeated attempts
 * through LegacyAsyncTask, then logs any final exception and calls the completion callback.
 */
package fi.selbenix.common;

import org.apache.commons.io.FileUtils;

import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.io.IOException;

public class IOUtils
{
    public interface DeleteCompletion
    {
        void onDeletionCompleted();
    }

    public static void deleteDirQuietly(File directory)
    {
        try
        {
            FileUtils.deleteDirectory(directory);
            Log.verbose("directory deleted: " + directory);
        }
        catch (IOException e)
        {
            Log.warn("deleting directory failed, ignoring: " + directory, e);
        }
    }

    public static void deleteDirQuietlyInBackground(final File directory, final DeleteCompletion deleteCompletion)
    {
        IOUtils.deleteDirQuietlyInBackground(directory, DEFAULT_DELETE_TRY_COUNT, deleteCompletion);
    }

    public static void deleteDirQuietlyInBackground(final File directory, final int deleteTryCount, final DeleteCompletion deleteCompletion)
    {
        LegacyAsyncTask.asyncTask(() -> {
            Exception exception = null;
            // The loop always runs all deleteTryCount iterations. An attempt after a successful
            // one clears exception, so the result reflects the last attempt. A count of 0 deletes
            // nothing and reports no error.
            for (int i = 0; i < deleteTryCount; ++i)
            {
                try
                {
                    FileUtils.deleteDirectory(directory);
                    Log.verbose("directory deleted: " + directory);
                    exception = null;
                }
                catch (Exception e)
                {
                    exception = e;
                    try
                    {
                        // Waits 200 ms after a failed attempt before the next try.
                        Thread.sleep(200);
                    }
                    catch (InterruptedException ex)
                    {
                        // NO-OP
                    }
                }
            }
            return exception;
        }, exception -> {
            // The callback runs whether or not deletion succeeded, and it may be null.
            if (exception != null)
            {
                Log.error(exception);
            }
            if (deleteCompletion != null)
            {
                deleteCompletion.onDeletionCompleted();
            }
            return null;
        });
    }

    private IOUtils() {}

    private static final int DEFAULT_DELETE_TRY_COUNT = 3;
}
