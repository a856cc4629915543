package fi.selbenix.ads.interfaces;

/**
 * Downloads the ad selector script, asking only for changes since the given ETag.
 */
public interface ISlotAdSelectorDownloader {
    void download();

    /**
     * SlotAdManager sets the ETag only when a cached selector script was loaded.
     */
    void setEtag(String etag);

    void setListener(SlotAdSelectorDownloaderListener listener);
}
