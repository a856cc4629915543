// Stand-in for the Google Mobile Ads SDK's MobileAds: getVersion gives the version of this
// stand-in. Own code written from the project's callers.
package com.google.android.gms.ads;

public final class MobileAds {

    private static final VersionInfo VERSION = new VersionInfo(0, 0, 0);

    private MobileAds() {
    }

    public static VersionInfo getVersion() {
        return VERSION;
    }
}
