/*
 * Builds an AppdataNetworking instance through reflection. It loads a class by name from the ads
 * package, looks up that class's constructor taking a Context, makes the constructor accessible
 * and invokes it with the caller's context.
 */
package fi.selbenix.editions;

import android.content.Context;

import fi.selbenix.ads.interfaces.AppdataNetworking;

import java.lang.reflect.Constructor;

class AppdataNetworkingPrivateApi {
    public AppdataNetworkingPrivateApi() {
    }

    public static AppdataNetworking createAppdataNetworking(Context context) {
        try {
            Constructor<?> constructor = AppdataNetworkingPrivateApi.getAppdataNetworkingConstructor();
            constructor.setAccessible(true);
            return (AppdataNetworking) constructor.newInstance(context);
        } catch (Exception e) {
            // Any lookup or construction failure, a missing class included, is rethrown unchecked,
            // so callers need no checked-exception handling.
            throw new IllegalStateException(e);
        }
    }

    public static Class<?> getAppdataNetworkingClass()
            throws Exception {
        return Class.forName("fi.selbenix.ads" + ".AppdataNetworkingImpl");
    }

    public static Constructor<?> getAppdataNetworkingConstructor() throws Exception {
        return AppdataNetworkingPrivateApi.getAppdataNetworkingClass()
                .getDeclaredConstructor(Context.class);
    }
}
