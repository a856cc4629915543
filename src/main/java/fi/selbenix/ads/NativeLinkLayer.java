package fi.selbenix.ads;

import android.graphics.Point;

/**
 * Native ad link. Its config gives only the URL, so the link covers the whole ad.
 */
class NativeLinkLayer {
    private final String mURL;

    public NativeLinkLayer(String url) {
        mURL = url;
    }

    public boolean pointIntersects(Point point) {
        // The point is ignored because the link has no bounds of its own.
        return true;
    }

    public String getURL() {
        return mURL;
    }
}
