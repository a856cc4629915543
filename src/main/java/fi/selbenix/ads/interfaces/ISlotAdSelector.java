package fi.selbenix.ads.interfaces;

/**
 * The ad selector script: which slot ads exist, which one a slot shows, and what was shown.
 * Lists, ads and state cross this interface as JSON text.
 */
public interface ISlotAdSelector {
    void adDidDisplay(String adIdentifier, String slotName);

    void adDidNotDisplay(String adIdentifier, String slotName);

    void enableAd(String identifier);

    String getAd(String slot);

    String getAdList();

    String getState();

    void release();

    /**
     * The state is the text an earlier getState returned. SlotAdManager restores it into each new
     * selector.
     */
    void setState(String state);
}
