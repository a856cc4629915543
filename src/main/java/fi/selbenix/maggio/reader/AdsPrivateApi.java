/*
 * Reaches two non-public getters of AdManager through reflection and returns its AppdataNetworking
 * and its native request queue. Each public getter looks up the declared method by name, makes it
 * accessible, invokes it on the given instance and casts the result. Any failure along the way,
 * including a missing method or a result of the wrong type, is rethrown as an
 * IllegalStateException that wraps the cause.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;

import java.lang.reflect.Method;

public class AdsPrivateApi {

    public static AppdataNetworking getAppdataNetworking(AdManager adManager) {
        try {
            Method getAppdataNetworkingMethod = getGetAppdataNetworkingMethod();
            getAppdataNetworkingMethod.setAccessible(true);
            return (AppdataNetworking) getAppdataNetworkingMethod.invoke(adManager);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * getDeclaredMethod matches only a no-argument method declared on AdManager itself, not an
     * inherited one, and throws NoSuchMethodException when there is none.
     */
    public static Method getGetAppdataNetworkingMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getAppdataNetworking");
    }

    public static Method getGetNativeRequestQueueMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getNativeRequestQueue");
    }

    public static IUrlDownloadQueue getNativeRequestQueue(AdManager adManager) {
        try {
            Method getNativeRequestQueueMethod = getGetNativeRequestQueueMethod();
            getNativeRequestQueueMethod.setAccessible(true);
            return (IUrlDownloadQueue) getNativeRequestQueueMethod.invoke(adManager);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
