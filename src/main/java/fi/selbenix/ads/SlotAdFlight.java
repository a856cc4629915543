package fi.selbenix.ads;

/**
 * One showing of a slot ad: the ad the selector chose for a slot. A flight that never reaches an
 * ad view is reported to the selector as not displayed when it is invalidated.
 */
public class SlotAdFlight {
    private final SlotAdManager mSlotAdManager;
    private final Ad mAd;
    private final String mSlotName;
    private boolean mUsedInAdView;
    private boolean mInvalidated;

    SlotAdFlight(SlotAdManager slotAdManager, Ad ad, String slotName) {
        mSlotAdManager = slotAdManager;
        mAd = ad;
        mSlotName = slotName;
    }

    public Ad getAd() {
        return mAd;
    }

    public String getSlotName() {
        return mSlotName;
    }

    /**
     * Once set, invalidate() no longer reports the ad as not displayed.
     */
    public void setUsedInAdView() {
        mUsedInAdView = true;
    }

    /**
     * Reached by reflection from the reader when its activity finishes.
     */
    void invalidate() {
        // Reports at most once. A flight shown in an ad view, or one without an ad, reports
        // nothing.
        if (mInvalidated || mUsedInAdView || mAd == null) return;
        mInvalidated = true;
        mSlotAdManager.onAdDidNotDisplay(mAd, mSlotName);
    }
}
