package fi.selbenix.ads.interfaces;

/**
 * Told when a new ad selector script has been downloaded.
 */
public interface SlotAdSelectorDownloaderListener {
    /**
     * config is the selector script text. SlotAdManager saves it with the ETag, then injects it.
     */
    void onAdSelectorDownloaded(String config, String etag);
}
