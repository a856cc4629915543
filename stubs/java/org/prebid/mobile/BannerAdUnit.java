// Stand-in for the Prebid Mobile SDK's BannerAdUnit: a banner slot with its sizes. No bid request
// leaves the device: a fetch checks the unit and ends with NO_BIDS (or the configuration error),
// posted to the main thread. Own code written from the project's callers.
package org.prebid.mobile;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.List;

public class BannerAdUnit {

    private final String configId;
    private final List<AdSize> sizes = new ArrayList<>();
    private BannerParameters parameters;

    public BannerAdUnit(String configId, int width, int height) {
        this.configId = configId;
        sizes.add(new AdSize(width, height));
    }

    /** Adds another size the slot accepts. */
    public void addAdditionalSize(int width, int height) {
        sizes.add(new AdSize(width, height));
    }

    /** The banner parameters (supported APIs). */
    public void setBannerParameters(BannerParameters bannerParameters) {
        parameters = bannerParameters;
    }

    /** Fetches demand for the request; the listener is told how it ended. */
    public void fetchDemand(Object adRequest, final OnCompleteListener listener) {
        // The ad request is never touched here; the SDK would add the winning bid's targeting
        // keywords to it.
        final ResultCode code;
        if (configId == null || configId.isEmpty()) {
            code = ResultCode.INVALID_CONFIG_ID;
        } else if (!validSizes()) {
            code = ResultCode.INVALID_SIZE;
        } else {
            code = ResultCode.NO_BIDS;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(code);
            }
        });
    }

    private boolean validSizes() {
        for (AdSize size : sizes) {
            if (size.getWidth() <= 0 || size.getHeight() <= 0) {
                return false;
            }
        }
        return true;
    }
}
