/*
 * Static helpers for file copying, deleting, loading and saving, JSON loading, Java serialization,
 * gzip, SHA-256 hex digests and display-metric conversions. The file and serialization helpers
 * wrap Commons IO or Java streams, catch every exception, log it through Log and report failure as
 * false or null instead of throwing. The JSON loaders check that the file exists, read it with
 * loadStringFromDisk and then parse the text. The only shared state is the DELETE_TRY_COUNT
 * constant, which caps the delete attempts in deleteDirectoryInBackground.
 */
package fi.selbenix.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.AtomicFile;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import org.apache.commons.io.FileUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helpers
{

    /**
     * Each byte becomes two lowercase hex digits, and the buffer is presized to two chars per
     * byte. A negative byte prints as its unsigned value, so {0x0a, -1} gives "0aff".
     */
    public static String bytesToHexString(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            String s = String.format("%02x", b);
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * The upper bound is applied first and the lower bound last, so min wins if min > max:
     * clamp(15, 0, 10) gives 10, and clamp(5, 10, 0) gives 10.
     */
    public static int clamp(int value, int min, int max)
    {
        return Math.max(min, Math.min(max, value));
    }

    public static float convertDpToPixels(Context context, float dp)
    {
        // DIP conversion multiplies by the display density, so 16 dp becomes 32 px when density is
        // 2.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float convertPixelsToDp(Context context, float px)
    {
        // This is the inverse of convertDpToPixels: it divides by density, so 32 px becomes 16 dp
        // at density 2.0.
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns true on success, or false after logging any exception at error level.
     */
    public static boolean copyDirectory(File sourceDirectory, File targetDirectory)
    {
        try
        {
            Log.verbose("Copying directory " + sourceDirectory.getPath() + " to " + targetDirectory.getPath());
            FileUtils.copyDirectory(sourceDirectory, targetDirectory);
            return true;
        }
        catch (Exception e)
        {
            Log.error(e.toString());
        }
        return false;
    }

    /**
     * Failures are logged only at debug level, so they are dropped under the default WARN level
     * and are visible only through the false result.
     */
    public static boolean copyFile(File src, File dst)
    {
        try
        {
            Log.verbose("Copying " + src.getPath() + " to " + dst.getPath());
            FileUtils.copyFile(src, dst);
            return true;
        }
        catch (Exception e)
        {
            Log.debug(e.toString());
        }
        return false;
    }

    /**
     * Like copyFile, this reports failure only at debug level and through the false result.
     */
    public static boolean deleteDirectory(File directory)
    {
        try
        {
            Log.verbose("Deleting directory " + directory.getPath());
            FileUtils.deleteDirectory(directory);
            return true;
        }
        catch (Exception e)
        {
            Log.debug(e.toString());
        }
        return false;
    }

    /**
     * Renames the directory to a unique name under tempLocationForDeleting, so its original path
     * is free at once, then deletes the renamed tree on the executor. If the rename fails,
     * deletion runs synchronously on the calling thread. Both paths make up to DELETE_TRY_COUNT
     * attempts with no delay between them. An exception, for example from createTempFile, is
     * logged and leaves the directory untouched.
     */
    public static final void deleteDirectoryInBackground(File directory, File tempLocationForDeleting, Executor executor)
    {
        try
        {
            // createTempFile creates an empty file with a name no other file in that directory
            // has, and throws if the directory is missing.
            final File uniquedTempDest = File.createTempFile("directory", "", tempLocationForDeleting);
            // only the unique path is needed, the rename target must not exist
            uniquedTempDest.delete();
            if (directory.renameTo(uniquedTempDest))
            {
                executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The loop stops at the first success; each failed attempt logs an error
                        // and immediately tries again.
                        for (int i = 0; i < DELETE_TRY_COUNT; i++)
                        {
                            if (deleteDirectory(uniquedTempDest))
                            {
                                break;
                            }
                            Log.error("Failed deleting directory '" + uniquedTempDest + "'.");
                        }
                    }
                });
            }
            else
            {
                Log.error("Moving directory to temp location failed. Directory '" + directory.getAbsolutePath() + "', temp location '" + uniquedTempDest.getAbsolutePath() + "'.");
                // This fallback blocks the caller until the delete succeeds or the attempts run
                // out.
                for (int i = 0; i < DELETE_TRY_COUNT; i++)
                {
                    if (deleteDirectory(directory))
                    {
                        break;
                    }
                    Log.error("Failed deleting directory '" + directory.getAbsolutePath() + "'.");
                }
            }
        }
        catch (Exception e)
        {
            Log.error("Deleting directory failed.", e);
        }
    }

    /**
     * Returns null for any failure, such as corrupt bytes or an unknown class, so a null result
     * can also mean that null itself was serialized.
     */
    public static Object deserialize(byte[] bytes)
    {
        try
        {
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
            ObjectInputStream in = new ObjectInputStream(bytesIn);
            return in.readObject();
        }
        catch (Exception e)
        {
            Log.debug(e.toString());
        }
        return null;
    }

    public static long getDateAsSeconds()
    {
        // Seconds since the epoch for the current moment, truncated by getDateAsSeconds(Date).
        return getDateAsSeconds(new Date());
    }

    public static float getDeviceDpi(Context context)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Returns the mean of the horizontal and vertical physical DPI the display reports.
        return (displayMetrics.xdpi + displayMetrics.ydpi) / 2f;
    }

    public static float getDisplayDensityScale(Context context)
    {
        // Converting 1 dp gives pixels per dp, which equals DisplayMetrics.density.
        return convertDpToPixels(context, 1f);
    }

    public static float getDisplayDpiScale(Context context)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Dividing by 160, Android's baseline density DPI, turns reported physical DPI into a
        // scale: 320 by 320 DPI gives 2.0. The result can differ from the density bucket used by
        // getDisplayDensityScale.
        return (displayMetrics.xdpi + displayMetrics.ydpi) / 2f / 160f;
    }

    public static int getDisplayDpiScaleCeiled(Context context)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Rounds up, so a scale of 1.2 becomes 2, and the max keeps the result at least 1 even
        // when the reported DPI is 0.
        int scaleCeil = (int)Math.ceil((displayMetrics.xdpi + displayMetrics.ydpi) / 2f / 160f);
        return Math.max(scaleCeil, 1);
    }

    public static IntSize getDisplayResolution(Context context)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // widthPixels and heightPixels follow the current orientation, so the values swap on
        // rotation.
        return new IntSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    public static IntSize getDisplayResolutionDP(Context context)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Each side is rounded to the nearest dp: 1080 px at density 2.625 is 411.4, which becomes
        // 411.
        return new IntSize(Math.round(displayMetrics.widthPixels / displayMetrics.density), Math.round(displayMetrics.heightPixels / displayMetrics.density));
    }

    /**
     * Sums file lengths recursively. A plain file passed in yields 0, not its length, because
     * listFiles returns null for it. Unreadable directories also count as 0.
     */
    public static long getFolderSize(File folderOrFile)
    {
        long size = 0;
        File[] files = folderOrFile.listFiles();
        if (files == null)
        {
            return 0;
        }
        for (File file : files)
        {
            if (file == null) continue;

            if (file.isFile())
            {
                size += file.length();
            }
            else
            {
                size += getFolderSize(file);
            }
        }
        return size;
    }

    /**
     * Returns the complete gzip stream for the input, or null after logging any failure.
     */
    public static byte[] getGzippedBytes(byte[] bytes)
    {
        OutputStream gzip = null;
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(bos);
            gzip.write(bytes);
            gzip.flush();
            // Closing before toByteArray is required, because close writes the gzip trailer;
            // without it the returned data would be truncated.
            gzip.close();
            return bos.toByteArray();

        }
        catch (Exception e)
        {
            Log.error(e);
            return null;
        }
        finally
        {
            // This close is only needed when write or flush threw before the close in the try
            // block.
            if (gzip != null)
            {
                try
                {
                    gzip.close();
                }
                catch (Exception e)
                {
                    Log.error(e);
                }
            }
        }
    }

    /**
     * Uses the longer side for both dimensions, so the result does not depend on orientation:
     * 1080x1920 at density 3 gives 640x640.
     */
    public static IntSize getSquaredMaxDisplayResolutionDP(Context context)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int maxDimension = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int maxDimensionDP = Math.round(maxDimension / displayMetrics.density);
        return new IntSize(maxDimensionDP, maxDimensionDP);
    }

    public static boolean isIntentAvailable(Context context, Intent intent)
    {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) return false;

        // MATCH_DEFAULT_ONLY limits results to activities that accept the default category, which
        // are the ones an implicit startActivity can launch.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Returns null on failure, logging only at debug level.
     */
    public static byte[] loadBytesFromDisk(File file)
    {
        try
        {
            Log.verbose("Loading " + file.getPath());
            return FileUtils.readFileToByteArray(file);
        }
        catch (Exception e)
        {
            Log.debug(e);
        }
        return null;
    }

    /**
     * Returns null with a warning if the file is missing, unreadable, or not a JSON array, for
     * example when it holds a JSON object. The existence check gives a missing file its own
     * message.
     */
    public static JSONArray loadJsonArray(File file)
    {
        if (!file.exists())
        {
            Log.warn("File does not exist: " + file.toString());
            return null;
        }
        String fileContents = loadStringFromDisk(file);
        if (fileContents == null)
        {
            Log.warn("Could not load file: " + file.toString());
            return null;
        }
        try
        {
            return new JSONArray(fileContents);
        }
        catch (JSONException e)
        {
            // JSON might be invalid
            Log.warn("Could not parse JSON from file: " + file);
            Log.warn(e);
        }
        return null;
    }

    /**
     * Mirrors loadJsonArray but requires the text to be a JSON object.
     */
    public static JSONObject loadJsonObject(File file)
    {
        if (!file.exists())
        {
            Log.warn("File does not exist: " + file.toString());
            return null;
        }
        String fileContents = loadStringFromDisk(file);
        if (fileContents == null)
        {
            Log.warn("Could not load file: " + file.toString());
            return null;
        }
        try
        {
            return new JSONObject(fileContents);
        }
        catch (JSONException e)
        {
            // JSON might be invalid
            Log.warn("Could not parse JSON from file: " + file);
            Log.warn(e);
        }
        return null;
    }

    /**
     * Rebuilds the text line by line and appends "\n" after every line. Line endings are
     * normalised, so non-empty output always ends with a newline. Bytes are decoded with the
     * default charset.
     */
    public static String loadRawStringResource(Context context, int resourceID)
    {
        InputStream inputStream = context.getResources().openRawResource(resourceID);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try
        {
            while ((line = bufferedReader.readLine()) != null)
            {
                sb.append(line).append("\n");
            }
        }
        catch (Exception e)
        {
            Log.error(e);
            return null;
        }
        return sb.toString();
    }

    public static String loadStringFromDisk(File file)
    {
        try
        {
            Log.verbose("Loading " + file.getPath());
            // The overload without a charset decodes with the platform default charset.
            return FileUtils.readFileToString(file);
        }
        catch (Exception e)
        {
            Log.debug(e.toString());
        }
        return null;
    }

    /**
     * AtomicFile writes to a separate file that replaces the target only in finishWrite, so
     * readers see either the old or the new content. On failure, failWrite discards the partial
     * data and the method returns false.
     */
    public static boolean saveBytesToDisk(File file, byte[] bytes)
    {
        // use AtomicFile to prevent file corruption
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream fos = null;
        try
        {
            Log.verbose("Saving to " + file.getPath());
            fos = atomicFile.startWrite();
            fos.write(bytes);
            atomicFile.finishWrite(fos);
            return true;
        }
        catch (Exception e)
        {
            Log.error(e);
            try
            {
                atomicFile.failWrite(fos);
            }
            catch (Exception e1)
            {
                Log.error(e1);
            }
            return false;
        }
    }

    public static boolean saveStringToDisk(File file, String string)
    {
        // getBytes() uses the platform default charset, while sha256Hash(String) encodes
        // explicitly as UTF-8.
        return saveBytesToDisk(file, string.getBytes());
    }

    /**
     * Returns null, logged at debug level, when the object graph cannot be serialized, for example
     * because it contains a non-Serializable object.
     */
    public static byte[] serialize(Object obj)
    {
        try
        {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytesOut);
            out.writeObject(obj);
            return bytesOut.toByteArray();
        }
        catch (Exception e)
        {
            Log.debug(e.toString());
        }
        return null;
    }

    public static String sha256Hash(String text)
    {
        try
        {
            // The text is hashed as UTF-8 and the 32-byte digest becomes 64 hex chars; the method
            // returns "" only if UTF-8 is unsupported.
            return Helpers.bytesToHexString(Helpers.sha256Hash(text.getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException e)
        {
            return "";
        }
    }

    private static final int DELETE_TRY_COUNT = 3;

    public static long getDateAsSeconds(Date date)
    {
        // Integer division drops the milliseconds, so 1999 ms becomes 1.
        return date.getTime() / 1000L;
    }

    public static byte[] sha256Hash(byte[] bytes)
    {
        try
        {
            // Every Java platform must support SHA-256, so the checked exception is rethrown
            // unchecked instead of being reported as null.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(bytes);
            return md.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
    }
}
