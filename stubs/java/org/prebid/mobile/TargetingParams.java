// Stand-in for the Prebid Mobile SDK's TargetingParams: global targeting values that bid
// requests would carry. Own code written from the project's callers.
package org.prebid.mobile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TargetingParams {

    private static String bundleName;
    private static String omidPartnerName;
    private static String omidPartnerVersion;
    private static String storeUrl;
    private static String domain;
    private static final Map<String, Set<String>> extData = new HashMap<>();

    private TargetingParams() {
    }

    /** The app's bundle (package) name. */
    public static void setBundleName(String value) {
        bundleName = value;
    }

    /** The Open Measurement partner name. */
    public static void setOmidPartnerName(String value) {
        omidPartnerName = value;
    }

    /** The Open Measurement partner version. */
    public static void setOmidPartnerVersion(String value) {
        omidPartnerVersion = value;
    }

    /** The app's store URL. */
    public static void setStoreUrl(String value) {
        storeUrl = value;
    }

    /** The app's domain. */
    public static void setDomain(String value) {
        domain = value;
    }

    /** Adds a value to the first-party data under key. */
    public static synchronized void addExtData(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        Set<String> values = extData.get(key);
        if (values == null) {
            values = new HashSet<>();
            extData.put(key, values);
        }
        values.add(value);
    }
}
