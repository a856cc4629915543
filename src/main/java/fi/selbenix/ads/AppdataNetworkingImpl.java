/*
 * Wraps a named URLDownloadQueue and also acts as its own download factory. Every download created
 * through downloadToFile() or downloadToMemory() gets user-agent and SDK identification headers
 * before the caller sees it. The queue operations are passed straight to the wrapped queue.
 */
package fi.selbenix.ads;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import fi.selbenix.ads.interfaces.AppdataNetworking;
import fi.selbenix.common.UserAgent;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;

import java.io.File;
import java.net.URL;

class AppdataNetworkingImpl implements AppdataNetworking {
    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String HEADER_SDK_VERSION = "Richie-SDK-Version";
    private static final String HEADER_SDK_PLATFORM = "Richie-SDK-Platform";
    private static final String HEADER_SDK_PLATFORM_VERSION = "Richie-SDK-Platform-Version";
    private static final String HEADER_SDK_DEBUG = "Richie-SDK-Debug";

    private final IUrlDownloadQueue mDownloadQueue;
    private Application mApplication;

    public AppdataNetworkingImpl(Context context) {
        // The string names the queue instance created for this object.
        mDownloadQueue = new URLDownloadQueue(
                "fi.selbenix.appdata.queue", context);
        // The application context is kept for building the user-agent string on each request.
        mApplication = (Application) context.getApplicationContext();
    }

    /**
     * Headers are set when the download is created, before it is queued; callers may add or
     * override headers afterwards.
     */
    private void configureURLDownload(URLDownload urlDownload) {
        urlDownload.setRequestHeader(HEADER_USER_AGENT, getUserAgent());
        urlDownload.setRequestHeader(HEADER_SDK_VERSION, getSdkVersion());
        urlDownload.setRequestHeader(HEADER_SDK_PLATFORM, getSdkPlatform());
        urlDownload.setRequestHeader(HEADER_SDK_PLATFORM_VERSION, getSdkPlatformVersion());

    }

    private static String getSdkPlatform() {
        return "android";
    }

    private static String getSdkPlatformVersion() {
        // The Android OS release string of the device.
        return Build.VERSION.RELEASE;
    }

    private static String getSdkVersion() {
        // A fixed integer sent as its decimal string.
        return Integer.toString(202402007);
    }

    private String getUserAgent() {
        return UserAgent.INSTANCE.getUserAgent(mApplication);
    }

    @Override
    public void cancelAllDownloads() {
        mDownloadQueue.cancelAllDownloads();
    }

    @Override
    public URLDownload downloadToFile(URL url, File file) {
        // Creation does not queue the download; the caller still has to pass it to
        // queueDownload().
        URLDownload urlDownload = new URLDownload(url, file);
        configureURLDownload(urlDownload);

        return urlDownload;
    }

    @Override
    public URLDownload downloadToMemory(final URL url) {
        URLDownload urlDownload = new URLDownload(url);
        configureURLDownload(urlDownload);

        return urlDownload;
    }

    @Override
    public void prioritizeDownloadWithCancellationOfPreviousInstances(URLDownload download) {
        mDownloadQueue.prioritizeDownloadWithCancellationOfPreviousInstances(download);
    }

    @Override
    public void queueDownload(URLDownload urlDownload) {
        mDownloadQueue.queueDownload(urlDownload);
    }

    @Override
    public void setMaxConcurrentDownloads(int maxConcurrentDownloads) {
        mDownloadQueue.setMaxConcurrentDownloads(maxConcurrentDownloads);
    }

    @Override
    public void queueDownload(URLDownload urlDownload, boolean prioritized) {
        mDownloadQueue.queueDownload(urlDownload, prioritized);
    }

    @Override
    public UrlDownloadFactory getUrlDownloadFactory() {
        // Callers asking this queue for its factory receive this object, so their downloads carry
        // the headers above.
        return this;
    }
}
