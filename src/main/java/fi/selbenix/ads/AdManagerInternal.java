package fi.selbenix.ads;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What ads and ad views need from their manager inside the library.
 */
public abstract class AdManagerInternal {
    public abstract boolean copyMraid(String identifier, File folder);

    /**
     * AdOperations runs its file work on the manager's executor, off the main thread.
     */
    public abstract Executor getExecutor();

    public abstract RichieMraidEventProcessor getEventProcessor();

    public abstract void addErrorAnalyticsEvent(JSONArray keysArray, JSONObject payload);

    public abstract void registerAdViewWithSlotAd(AdView adView, SlotAdFlight slotAdFlight);
}
