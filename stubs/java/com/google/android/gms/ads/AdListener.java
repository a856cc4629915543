// Stand-in for the Google Mobile Ads SDK's AdListener: told whether an ad view's request loaded.
// Own code written from the project's callers.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
