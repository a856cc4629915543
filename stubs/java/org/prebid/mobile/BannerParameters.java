// Stand-in for the Prebid Mobile SDK's BannerParameters (names as the project calls them). Own
// code written from the project's callers.
package org.prebid.mobile;

import java.util.ArrayList;
import java.util.List;

public class BannerParameters {

    private List<Signals.Api> api = new ArrayList<>();

    /** The creative APIs that the banner supports. */
    public void c(List<Signals.Api> apis) {
        api = apis == null ? new ArrayList<Signals.Api>() : new ArrayList<>(apis);
    }
}
