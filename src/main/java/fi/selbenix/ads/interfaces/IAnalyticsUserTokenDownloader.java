package fi.selbenix.ads.interfaces;

/**
 * Fetches the user token that authorizes analytics uploads.
 */
public interface IAnalyticsUserTokenDownloader {
    interface TokenListener {
        void onReceivedToken(String userToken);

        void onFailedTokenDownload();
    }

    void fetchUserToken();

    void setTokenListener(TokenListener tokenListener);
}
