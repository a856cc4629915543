/*
 * Fetches the analytics user token by POSTing to a fixed URL, reading the "token" field of the
 * JSON reply and passing it to one registered listener. A flag lets only one request be in flight
 * at a time. An unparsable reply or an empty response calls the listener's failure method.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;

import org.json.JSONObject;

/**
 * The token downloader is responsible for downloading the user authorization token needed for all
 * calls to the analytics server.
 */
class AnalyticsUserTokenDownloader implements IAnalyticsUserTokenDownloader {
    private final IUrlDownloadQueue mDownloadQueue;
    private final String mTokenUrl;
    /**
     * Set when a request is queued and cleared in its completion callback.
     */
    private boolean mIsDownloading;
    private IAnalyticsUserTokenDownloader.TokenListener mTokenListener;

    public AnalyticsUserTokenDownloader(String tokenUrl, IUrlDownloadQueue downloadQueue) {
        mDownloadQueue = downloadQueue;
        mTokenUrl = tokenUrl;
    }

    /**
     * Any exception while parsing, including a missing "token" key, goes to
     * onFailedTokenDownload() instead of propagating.
     */
    private void tokenDownloaded(String responseJSONStr) {
        try {
            JSONObject jsonObject = new JSONObject(responseJSONStr);
            String userToken = jsonObject.getString("token");
            Log.debug("Got user token.");

            if (mTokenListener != null) {
                mTokenListener.onReceivedToken(userToken);
            }
        }
        catch (Exception e) {
            Log.warn(e.toString());

            if (mTokenListener != null) {
                mTokenListener.onFailedTokenDownload();
            }
        }
    }

    /*
        IAnalyticsUserTokenDownloader interface implementation
     */
    @Override
    public void fetchUserToken() {
        // Calls made while a request is running are dropped; the listener gets one result for the
        // request already under way.
        if (mIsDownloading) {
            return;
        }

        mIsDownloading = true;

        final URL url = URLDownload.getUrlFromString(mTokenUrl);

        if (url == null) {
            Log.error("Invalid URL.");
            return;
        }

        final URLDownload tokenRequest = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        tokenRequest.setContentType("application/x-www-form-urlencoded");
        tokenRequest.setRequestMethod(URLDownload.RequestMethod.POST);

        tokenRequest.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean cancelled, Exception exception) {
                // Cleared before the listener is called, so a listener that reacts to the result
                // can start a new fetch.
                mIsDownloading = false;

                // The outcome depends only on whether a response body exists; the cancelled flag
                // and exception are not inspected.
                if (tokenRequest.getResponseAsUTF8String() != null) {
                    tokenDownloaded(tokenRequest.getResponseAsUTF8String());
                }
                else if (mTokenListener != null) {
                    mTokenListener.onFailedTokenDownload();
                }
            }
        });
        mDownloadQueue.queueDownload(tokenRequest);
    }

    @Override
    public void setTokenListener(TokenListener tokenListener) {
        // One listener at a time; setting a new one replaces the old, and null is allowed because
        // every call site checks it.
        mTokenListener = tokenListener;
    }
}
