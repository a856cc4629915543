/*
 * Keeps one ad selector script live, loads the ads it lists into mAdsDir, and answers slot queries
 * and display reports through it. The constructor registers the load listener and itself as
 * downloader listener, then reads the cached script, ETag and state. The completion of that read
 * injects any cached selector and then allows downloads. Each injection, whether from the cache or
 * a download, replaces the selector, carries its state over and rebuilds mPendingAdIdentifiers.
 * Load callbacks shrink that set and enable ads until it is empty and the listener hears
 * onAllAdsComplete.
 */
package fi.selbenix.ads;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.ISlotAdSelector;
import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs slot ads: keeps the ad selector script current, loads every ad the selector lists into the
 * ads directory, and asks the selector which ad each slot shows.
 * <p>
 * The selector's getAdList() gives {@code [{"id": ..., "url": ..., "size": ...}, ...]} and its
 * getAd() gives {@code {"id": ...}}, or null when the slot shows nothing. Ads are enabled in the
 * selector once they are on disk. Everything runs on the main thread.
 */
class SlotAdManager implements SlotAdSelectorDownloaderListener {

    interface Listener {
        void onAllAdsComplete();

        void onAdSelectorInjected();
    }

    private final SlotAdFiles mSlotAdFiles;
    private final ISlotAdSelectorDownloader mDownloader;
    private final File mAdsDir;
    private final AdLoading mAdLoading;
    private final Listener mListener;
    private final ReadWriteKeyValueStore mGlobalParameters;
    /**
     * Identifiers from the current ad list that are not yet on disk; cleared and refilled on each
     * injection, shrunk by load callbacks; empty means every listed ad has finished.
     */
    private final Set<String> mPendingAdIdentifiers = new HashSet<>();

    private ISlotAdSelector mAdSelector;
    /**
     * State handed to the next selector: first from the cached files, later from the selector
     * being replaced.
     */
    private String mSavedState;
    private boolean mFilesLoaded;

    private final AdManager.PersistentListener mLoadListener = new AdManager.PersistentListener() {
        @Override
        public void onLoaded(String identifier, File folder) {
            // Ignores results for other folders and for identifiers not pending, such as ones
            // dropped by a newer list, so a repeated callback cannot enable an ad or notify twice.
            if (!mAdsDir.equals(folder) || !mPendingAdIdentifiers.remove(identifier)) return;
            if (mAdSelector != null) {
                mAdSelector.enableAd(identifier);
            }
            notifyIfAllAdsComplete();
        }

        @Override
        public void onLoadFailed(String identifier, File folder) {
            // A failed ad stays disabled in the selector but no longer holds back completion.
            if (!mAdsDir.equals(folder) || !mPendingAdIdentifiers.remove(identifier)) return;
            notifyIfAllAdsComplete();
        }
    };

    public SlotAdManager(SlotAdFiles slotAdFiles,
                         ISlotAdSelectorDownloader downloader,
                         File adsDir,
                         AdLoading adLoading,
                         AdManagerListening adManagerListening,
                         Listener listener,
                         ReadWriteKeyValueStore globalParameters,
                         AdManagerInternal adManagerInternal) {
        Assertions.assertMainThread();
        mSlotAdFiles = slotAdFiles;
        mDownloader = downloader;
        mAdsDir = adsDir;
        mAdLoading = adLoading;
        mListener = listener;
        mGlobalParameters = globalParameters;

        adManagerListening.addPersistentListener(mLoadListener);
        mDownloader.setListener(this);

        // The cached selector serves until a newer one has been downloaded.
        mSlotAdFiles.load((javascript, etag, state) -> {
            // Stored before injecting so that injectAdSelector applies it to the cached selector.
            mSavedState = state;
            if (javascript != null) {
                // The ETag is set only with a cached script, so the download asks for changes
                // against the script that is actually in use.
                mDownloader.setEtag(etag);
                injectAdSelector(javascript);
            }
            // Set after injection and before refresh(); any refresh() made before this point did
            // nothing, and this call performs the first download.
            mFilesLoaded = true;
            refresh();
        });
    }

    /**
     * Checks for a new ad selector. Before the cached files are read this does nothing; the load
     * completion refreshes.
     */
    @MainThread
    public void refresh() {
        if (!mFilesLoaded) return;
        mDownloader.download();
    }

    /** Whether it downloads slot ads: once it has a selector, it loads the ads the selector lists. */
    public boolean isDownloadingAds() {
        return mAdSelector != null;
    }

    @MainThread
    @NonNull
    public SlotAdFlight nextFlightForSlot(String slotName) {
        Assertions.assertMainThread();
        Ad ad = null;
        // With no selector yet, the flight carries a null ad.
        String adJson = mAdSelector != null ? mAdSelector.getAd(slotName) : null;
        // For example, getAd returning {"id":"a1"} gives "a1"; null, non-object JSON or a missing
        // id gives null, and no ad is looked up.
        String identifier = identifierOf(adJson);
        if (identifier != null) {
            ad = mAdLoading.getAd(identifier, mAdsDir);
        }
        return new SlotAdFlight(this, ad, slotName);
    }

    public void onAdDidDisplay(Ad ad, String slotName) {
        if (mAdSelector == null) return;
        mAdSelector.adDidDisplay(ad.getIdentifier(), slotName);
        // Persisted after every report so the next start's load callback restores it.
        saveState();
    }

    public void onAdDidNotDisplay(Ad ad, String slotName) {
        if (mAdSelector == null) return;
        mAdSelector.adDidNotDisplay(ad.getIdentifier(), slotName);
        saveState();
    }

    @Override
    public void onAdSelectorDownloaded(String config, String etag) {
        Log.debug("New ad selector downloaded.");
        // Saved with its ETag before injecting, so the next start uses this script from the cache.
        mSlotAdFiles.saveAdSelector(config, etag);
        injectAdSelector(config);
    }

    private void injectAdSelector(String javascript) {
        if (mAdSelector != null) {
            // The old selector's state is read before release so the new script continues from it.
            mSavedState = mAdSelector.getState();
            mAdSelector.release();
        }
        mAdSelector = new SlotAdSelector(javascript, mGlobalParameters);
        if (mSavedState != null) {
            mAdSelector.setState(mSavedState);
        }
        // Told before the ads are listed; onAllAdsComplete can follow synchronously from loadAds.
        mListener.onAdSelectorInjected();
        loadAds();
    }

    private void loadAds() {
        // Pending identifiers of the previous list are dropped, so their later callbacks are
        // ignored.
        mPendingAdIdentifiers.clear();
        String adList = mAdSelector.getAdList();
        if (adList != null) {
            try {
                JSONArray ads = new JSONArray(adList);
                for (int i = 0; i < ads.length(); i++) {
                    JSONObject adInfo = ads.getJSONObject(i);
                    String identifier = adInfo.getString("id");
                    // Ads already on disk are enabled at once and never become pending.
                    if (mAdLoading.hasLoadedAd(identifier, mAdsDir)) {
                        mAdSelector.enableAd(identifier);
                        continue;
                    }
                    mPendingAdIdentifiers.add(identifier);
                    // An ad that is already loading stays pending without a second request; its
                    // callback completes it.
                    if (!mAdLoading.isLoadingAd(identifier, mAdsDir)) {
                        try {
                            // A missing size gives 0.
                            mAdLoading.loadAd(identifier, new URL(adInfo.getString("url")),
                                    adInfo.optLong("size"), mAdsDir);
                        } catch (JSONException | MalformedURLException e) {
                            // A bad entry is taken out of the pending set so it cannot block
                            // completion.
                            mPendingAdIdentifiers.remove(identifier);
                            Log.error("Bad ad url from the ad selector", e);
                        }
                    }
                }
            } catch (Exception e) {
                // An error in the list ends the walk; entries handled before it keep their effect.
                Log.error("Bad ad list from the ad selector", e);
            }
        }
        // Also runs for a null or empty list. For example, if all three listed ads are on disk,
        // the set stays empty and the listener is told right away.
        notifyIfAllAdsComplete();
    }

    private void notifyIfAllAdsComplete() {
        if (mPendingAdIdentifiers.isEmpty()) {
            mListener.onAllAdsComplete();
        }
    }

    private void saveState() {
        // A null state is not written, which keeps the last saved one.
        String state = mAdSelector.getState();
        if (state != null) {
            mSlotAdFiles.saveState(state);
        }
    }

    private static String identifierOf(String adJson) {
        if (adJson == null) return null;
        try {
            // nextValue accepts any JSON value, so text such as "null" or a bare string yields
            // null instead of an exception.
            Object ad = new org.json.JSONTokener(adJson).nextValue();
            return ad instanceof JSONObject ? ((JSONObject) ad).optString("id", null) : null;
        } catch (JSONException e) {
            Log.error(e);
            return null;
        }
    }
}
