// Stand-in for the Prebid Mobile SDK's BannerParameters. Own code written from the project's
// callers.
package org.prebid.mobile;

import java.util.ArrayList;
import java.util.List;

public class BannerParameters {

    private List<Signals.Api> api = new ArrayList<>();

    /** The creative APIs that the banner supports. */
    public void setApi(List<Signals.Api> apis) {
        api = apis == null ? new ArrayList<Signals.Api>() : new ArrayList<>(apis);
    }
}
