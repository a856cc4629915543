// Stand-in for the Prebid Mobile SDK's Host: the Prebid Server that bid requests would go to.
// Own code written from the project's callers.
package org.prebid.mobile;

public final class Host {

    private final String hostUrl;

    private Host(String hostUrl) {
        this.hostUrl = hostUrl;
    }

    /** A custom server at the given URL. */
    public static Host createCustomHost(String url) {
        return new Host(url);
    }

    public String getHostUrl() {
        return hostUrl;
    }
}
