/*
 * Ads are addressed by identifier together with a container folder, so one identifier can exist in
 * several folders. SlotAdManager calls hasLoadedAd and isLoadingAd before loadAd, and reads loaded
 * ads through getAd.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.Ad;

import java.io.File;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loading, lookup and deletion of ads kept in container directories.
 */
public interface AdLoading {
    void addErrorAnalyticsEvent(JSONArray keysArray, JSONObject payload);

    boolean isLoadingAd(String identifier, File folder);

    List<String> getAdIdentifiers(File folder);

    Ad getAd(String identifier, File folder);

    boolean hasLoadedAd(String identifier, File folder);

    /**
     * adLength comes from the ad list's size, or is 0 when the list gives none.
     */
    void loadAd(String id, URL remoteURL, long adLength, File folder);

    void deleteAd(String identifier, File folder);

    void deleteContainer(File folder);

    boolean copyMraid(String identifier, File folder);

    boolean isDownloadingSlotAds();
}
