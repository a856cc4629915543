/*
 * Reaches two non-public methods of the ads library through reflection. Each lookup method finds
 * the declared method by name. Each wrapper makes that method accessible, invokes it on the given
 * object, and logs and swallows any exception instead of passing it on.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.Log;

import java.lang.reflect.Method;

/**
 * Class that accesses private APIs of the ads library.
 */
class AdsPrivateApi {

    public AdsPrivateApi() {
    }

    public static Method getInvalidateSlotAdFlightMethod() throws Exception {
        return SlotAdFlight.class.getDeclaredMethod("invalidate");
    }

    public static Method getIsDownloadingSlotAdsMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("isDownloadingSlotAds");
    }

    public static void invalidateSlotAdFlight(SlotAdFlight slotAdFlight) {
        try {
            Method invalidateMethod = getInvalidateSlotAdFlightMethod();
            invalidateMethod.setAccessible(true);
            invalidateMethod.invoke(slotAdFlight);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public static boolean isDownloadingSlotAds(AdManager adManager) {
        try {
            Method method = getIsDownloadingSlotAdsMethod();
            method.setAccessible(true);
            // A reflection failure ends in the catch, and so does a null result, because unboxing
            // it throws inside the try. Either way the caller gets false.
            return (Boolean) method.invoke(adManager);
        } catch (Exception e) {
            Log.error(e);
        }

        return false;
    }
}
