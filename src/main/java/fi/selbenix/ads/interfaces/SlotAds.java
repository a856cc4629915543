package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.SlotAdFlight;

@SuppressWarnings("unused")
public interface SlotAds {
    /**
     * The parameter is named bucketID but passed in as a slot key.
     */
    SlotAdFlight nextFlightForSlot(String bucketID);
}
