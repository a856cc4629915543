// Stand-in for the Google Mobile Ads SDK's AdManagerAdView: a banner slot view. No ad is fetched:
// a request with an ad unit id and sizes loads a blank banner of the first requested size, an
// incomplete one ends as an invalid request, reported to the AdListener on the main thread. Own
// code written from the project's callers.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

public class AdManagerAdView extends FrameLayout {

    private String adUnitId;
    private AdSize[] adSizes = new AdSize[0];
    private AdListener adListener;
    private AdSize loadedAdSize;
    private boolean destroyed;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... sizes) {
        adSizes = sizes.clone();
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** The size of the loaded ad; null while none is loaded. */
    public AdSize getAdSize() {
        return loadedAdSize;
    }

    public void loadAd(AdManagerAdRequest request) {
        if (destroyed) {
            return;
        }
        final AdSize size;
        // A missing ad unit id or size ends as a failed load here; the SDK throws
        // IllegalStateException instead.
        if (request == null || adUnitId == null || adUnitId.isEmpty() || adSizes.length == 0) {
            size = null;
        } else {
            size = adSizes[0];
        }
        loadedAdSize = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                loadedAdSize = size;
                if (adListener == null) {
                    return;
                }
                if (size != null) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_INVALID_REQUEST, "Invalid ad request"));
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        loadedAdSize = null;
        removeAllViews();
    }
}
