/*
 * Declares one lookup that returns the next SlotAdFlight for a named slot.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.SlotAdFlight;

@SuppressWarnings("unused")
public interface SlotAds {
    SlotAdFlight nextFlightForSlot(String slotName);
}
