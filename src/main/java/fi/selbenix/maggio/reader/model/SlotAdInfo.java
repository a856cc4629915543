package fi.selbenix.maggio.reader.model;

import fi.selbenix.ads.SlotAdFlight;

/**
 * A slot ad to insert before the spread at the given index (counted in the issue's own spreads).
 */
public class SlotAdInfo {
    private final int mSpreadIndex;
    private final SlotAdFlight mSlotAdFlight;

    /**
     * The index is not checked against the issue's spread count.
     */
    public SlotAdInfo(int spreadIndex, SlotAdFlight slotAdFlight) {
        mSpreadIndex = spreadIndex;
        mSlotAdFlight = slotAdFlight;
    }

    public int getSpreadIndex() {
        return mSpreadIndex;
    }

    public SlotAdFlight getSlotAdFlight() {
        return mSlotAdFlight;
    }
}
