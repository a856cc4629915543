package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.AdManager;

/**
 * Registration of the listeners that hear about ad loading and slot ad downloads.
 */
public interface AdManagerListening {
    /**
     * SlotAdManager's listener hears about loads in any folder and checks the folder itself.
     */
    void addPersistentListener(AdManager.PersistentListener persistentListener);

    void removePersistentListener(AdManager.PersistentListener persistentListener);

    void addSlotListener(AdManager.SlotListener slotListener);

    void removeSlotListener(AdManager.SlotListener slotListener);
}
