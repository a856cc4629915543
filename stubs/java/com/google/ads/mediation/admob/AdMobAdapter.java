// Stand-in for the Google Mobile Ads SDK's AdMobAdapter: only its class is used, as the key of the
// network extras bundle in an ad request.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
