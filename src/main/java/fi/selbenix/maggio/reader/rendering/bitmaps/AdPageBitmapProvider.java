/*
 * Adapts AdManager's placeholder image to the BitmapProvider contract for one ad page orientation.
 * The bitmap is looked up by the page's ad ID in its issue's ads container. Its scaled size is the
 * rectangle AdManager would draw it in within the requested size.
 */
package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;
import android.graphics.Rect;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;

/**
 * Supplies the placeholder image of a loaded preplaced ad, scaled the way the ad draws it.
 */
public class AdPageBitmapProvider implements BitmapProvider {
    private final PageOrientation mPageOrientation;

    public AdPageBitmapProvider(PageOrientation pageOrientation) {
        mPageOrientation = pageOrientation;
    }

    @Override
    public Bitmap getBitmap() {
        Page page = mPageOrientation.getPage();
        // Needs the page and its issue to be set; any orientation other than PORTRAIT asks for the
        // landscape placeholder.
        return AdManager.getPlaceholderImage(page.getAdID(), page.getIssue().getAdsContainerPath(),
                mPageOrientation.getOrientation() == Orientation.PORTRAIT);
    }

    @Override
    public Size getScaledSize(Bitmap bitmap, Size requestedSize) {
        // The requested float size is truncated into a rectangle at the origin; for example,
        // 300.7×400.2 becomes (0, 0, 300, 400), and the result is the width and height of whatever
        // rectangle AdManager fits the bitmap into.
        Rect rect = AdManager.getRectForDrawingPlaceholderImage(bitmap,
                new Rect(0, 0, (int) requestedSize.width, (int) requestedSize.height));
        return new Size(rect.width(), rect.height());
    }
}
