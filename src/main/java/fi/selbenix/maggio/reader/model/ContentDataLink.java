package fi.selbenix.maggio.reader.model;

import android.graphics.RectF;

import java.net.URL;

/**
 * A tappable link area of a page, read from the page's content_data. The area is in the units of
 * the page size (PageOrientation.getPageSize()).
 */
public class ContentDataLink {
    private final URL mURL;
    private final RectF mArea;

    public ContentDataLink(URL url, RectF area) {
        mURL = url;
        mArea = area;
    }

    public URL getURL() {
        return mURL;
    }

    public RectF getArea() {
        return mArea;
    }

    @Override
    public String toString() {
        // Needs a non-null URL; with a null URL this throws NullPointerException.
        return mURL.toString();
    }
}
