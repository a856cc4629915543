/*
 * Keeps a locally cached MRAID script current by fetching it from a versioned URL under the given
 * root and saving it only when the server sends content. On construction and on each refresh, a
 * background step prunes old files and reads the cached file's modification time. A follow-up step
 * turns that time into an If-Modified-Since header and queues one reused in-memory download. Its
 * listener accepts only 200 or 206 responses and hands the text to a background save, so a 304 or
 * a failed fetch leaves the cached file untouched.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;

class MraidManager {
    private final Executor mExecutor;
    private final IUrlDownloadQueue mDownloadQueue;
    private final URLDownload mMraidDownload;
    private final MraidFiles mMraidFiles;
    /**
     * Formats cached file times in the HTTP date form used by If-Modified-Since; the US locale
     * keeps day and month names in English.
     */
    private final SimpleDateFormat mHttpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    public MraidManager(String rootUrl, String version, File adsCache, Executor executor, IUrlDownloadQueue downloadQueue, MraidFiles mraidFiles) {
        mExecutor = executor;
        mDownloadQueue = downloadQueue;
        // Must run after mDownloadQueue is assigned, because building the download asks the queue
        // for its factory; the field stays null when the URL cannot be parsed.
        mMraidDownload = configureMraidDownload(rootUrl + "android/mraid/" + version + ".mraid.js");
        mMraidFiles = mraidFiles;
        // Set before the check below starts, so every header date is written in UTC rather than
        // the device time zone.
        mHttpDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        checkLocalMraidAndStartDownload();
    }

    private void checkLocalMraidAndStartDownload() {
        LegacyAsyncTask.asyncTask(
            () -> {
                mMraidFiles.removeOldMraidFiles();
                final File mraid = mMraidFiles.getMraidFile();

                // A missing cached file yields a null result, which makes the next step send the
                // request without a conditional header.
                if (!mraid.exists()) {
                    Log.warn("MRAID file not found from " + mraid.getPath());
                    return null;
                }

                return new Date(mraid.lastModified());
            },
            (result) -> {
                Date lastModified = (Date)result;

                Log.debug("Starting MRAID download...");

                // Null only when the URL was rejected in the constructor, in which case nothing is
                // ever queued.
                if (mMraidDownload == null) return null;

                if (lastModified != null) {
                    String lastmodified = mHttpDateFormat.format(lastModified);
                    mMraidDownload.setRequestHeader("If-Modified-Since", lastmodified);
                }

                mDownloadQueue.queueDownload(mMraidDownload);
                return null;
            },
            mExecutor
        );
    }

    private URLDownload configureMraidDownload(String url) {
        URL mraidDownloadUrl = URLDownload.getUrlFromString(url);
        if (mraidDownloadUrl == null) {
            Log.error("Invalid URL.");
            return null;
        }

        URLDownload mraidDownload = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(mraidDownloadUrl);

        // Partial resumes are turned off, so the script is always fetched as one whole response.
        mraidDownload.setCanTryResume(false);
        mraidDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception exception) {
                if (success && (download.getHttpStatusCode() == 200 || download.getHttpStatusCode() == 206)) {
                    String value = download.getResponseAsUTF8String();
                    mraidDownloaded(value);
                }
            }
        });

        return mraidDownload;
    }

    private void mraidDownloaded(String mraid) {
        Log.debug("");

        // An empty or null body is rejected so the cached script is never overwritten with
        // nothing.
        if (mraid == null || mraid.length() == 0) {
            Log.error("Invalid MRAID value.");
            return;
        }

        LegacyAsyncTask.voidAsyncTask(
            () -> {
                mMraidFiles.saveMraid(mraid);
                return null;
            },
            mExecutor
        );
    }

    /**
     * Reruns the same check and queues the same download object again, refreshing its
     * If-Modified-Since header when a cached file exists.
     */
    public void refresh() {
        checkLocalMraidAndStartDownload();
    }
}
