/*
 * Models a spread of one or two pages in an issue and computes where those pages land inside a
 * given bounding size. frameForBoundingSize, frameForPage and combinedFrameOfPages share the
 * layout rules. Spread pages are scaled into half the width, the left page is pushed against the
 * centre line, the right page starts there, and frames are centred vertically. allImageSizes and
 * gridThumbnailSizeForPage take their bounding sizes from the owning Issue, so setIssue must be
 * called before them. A forced page orientation replaces the caller's orientation when pages are
 * scaled.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Spread extends BaseModel {
    private Page mLeftPage;
    private Page mRightPage;
    /**
     * INVALID marks "no forced orientation"; both hasForcedPageOrientation and the JSON round trip
     * depend on this sentinel.
     */
    private Orientation mForcedPageOrientation = Orientation.INVALID;
    private Issue mIssue;
    private int mIndexInIssue;

    /**
     * Lays out two pages side by side in destSize. Each page is scaled into half the width
     * (truncated to an int). The left page is right-aligned to the centre line, the right page
     * starts at the left page's right edge, and both are centred vertically. Returns their union
     * and, for each non-null out rect, copies the page rect into it. For example, dest 1000x800
     * with pages scaled to 400x600 and 450x800 gives left (100,100)-(500,700), right
     * (500,0)-(950,800) and union (100,0)-(950,800).
     */
    private Rect combinedFrameOfPages(Size destSize, Orientation orientation, boolean allowVirtualPage, Page leftPage, Page rightPage, Rect leftFrame, Rect rightFrame) {
        Size halfDestSize = destSize.copy();
        halfDestSize.width = (int) (halfDestSize.width / 2.0);
        Rect leftRect = new Rect();
        Rect rightRect = new Rect();
        Size scaledImageSize = leftPage.scaledImageSize(halfDestSize, orientation, allowVirtualPage);
        leftRect.right = (int) scaledImageSize.width;
        leftRect.bottom = (int) scaledImageSize.height;
        leftRect.offsetTo((int) (halfDestSize.width - leftRect.width()), (int) ((destSize.height - leftRect.height()) / 2.0));
        scaledImageSize = rightPage.scaledImageSize(halfDestSize, orientation, allowVirtualPage);
        rightRect.right = (int) scaledImageSize.width;
        rightRect.bottom = (int) scaledImageSize.height;
        rightRect.offsetTo(leftRect.right, (int) ((destSize.height - rightRect.height()) / 2.0));
        Rect combinedFrame = new Rect(leftRect);
        combinedFrame.union(rightRect);
        if (leftFrame != null) {
            leftFrame.set(leftRect);
        }
        if (rightFrame != null) {
            rightFrame.set(rightRect);
        }
        return combinedFrame;
    }

    /**
     * Returns the sizes to render for this page: the on-screen frame first, then the grid
     * thumbnail size, plus one extra entry depending on spread layout and orientation support.
     * Logs a warning and returns null when no issue is set.
     */
    public ArrayList<Size> allImageSizes(Page page, Orientation orientation) {
        Issue issue = getIssue();
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getPages().contains(page));

        if (issue == null) {
            Log.warn("Issue is null.");
            return null;
        }
        Assertions.assertTrue(issue.supportsPortrait() || issue.supportsLandscape());

        Size screenSize = issue.getScreenSizeForOrientation(orientation);
        float screenWidth = screenSize.width;
        // With spread layout in a supported orientation, the screen shows two pages, so the layout
        // width is doubled before the spread frame is computed.
        if (issue.usesSpreadLayout() && issue.supportsOrientation(orientation)) {
            screenWidth *= 2;
        }
        Rect screenFrame = frameForBoundingSize(new Size(screenWidth, screenSize.height), orientation);
        // The page is fitted into the spread frame's real height rather than the full screen
        // height.
        Rect frame = frameForPage(page, new Size(screenWidth, screenFrame.height()), orientation, true, false, true, false);

        Size thumbnailSize = Size.sizeFromRect(frame);
        Size gridThumbnailSize = gridThumbnailSizeForPage(page, orientation);
        ArrayList<Size> imageSizes = new ArrayList<>();
        imageSizes.add(thumbnailSize);
        imageSizes.add(gridThumbnailSize);

        if (issue.usesSpreadLayout()) {
            if (issue.supportsOrientation(orientation)) {
                Orientation alternativeOrientation = orientation.getOtherOrientation();
                // The alternative-orientation grid size goes in at index 1, ahead of the regular
                // grid size. It is added only when the page has no page orientation for that
                // alternative.
                if (!page.hasPageOrientationForOrientation(alternativeOrientation)) {
                    Size alternativeGridThumbnailSize = gridThumbnailSizeForPage(page, alternativeOrientation);
                    imageSizes.add(1, alternativeGridThumbnailSize);
                }
            } else {
                // For an orientation the issue does not support, a fullscreen single page with a
                // landscape page orientation also gets a size measured against the portrait grid
                // bounding box but laid out in landscape.
                boolean shouldRenderInLandscape = getShouldUseLandscapeLayoutForThumbnails();
                if (shouldRenderInLandscape) {
                    Orientation alternativeOrientation = orientation.getOtherOrientation();
                    Assertions.assertTrue(alternativeOrientation == Orientation.PORTRAIT);
                    Assertions.assertTrue(orientation == Orientation.LANDSCAPE);
                    Size alternativeBoundingSize = issue.boundingSizeForSpreadGridThumbnailsInOrientation(alternativeOrientation);
                    Rect alternativeFrame = frameForBoundingSize(alternativeBoundingSize, orientation);
                    Size alternativeSize = new Size(alternativeBoundingSize.width, alternativeFrame.height());
                    Rect frameForCorrespondingPage = frameForPage(page, alternativeSize, orientation, true, false, false, false);
                    imageSizes.add(Size.sizeFromRect(frameForCorrespondingPage));
                }
            }
        }
        return imageSizes;
    }

    @Override
    public void awakeFromJSONRepresentation(JSONObject json) {
        super.awakeFromJSONRepresentation(json);
        if (getLeftPage() != null) {
            getLeftPage().awakeFromJSONRepresentation();
        }
        if (getRightPage() != null) {
            getRightPage().awakeFromJSONRepresentation();
        }
    }

    /**
     * Returns the frame the whole spread occupies inside destSize; destSize must be positive, the
     * orientation valid and an issue set. A single page with a forced orientation in spread layout
     * is passed to combinedFrameOfPages as both the left and the right page.
     */
    public Rect frameForBoundingSize(Size destSize, Orientation orientation) {
        Assertions.assertTrue(destSize.width > 0 && destSize.height > 0);
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getIssue() != null);

        Rect frame;
        if (getPageCount() == 1) {
            Page singlePage = getFirstPage();
            Orientation effectiveOrientation = hasForcedPageOrientation() ? getForcedPageOrientation() : orientation;
            if (hasForcedPageOrientation() && getIssue().usesSpreadLayout()) {
                frame = combinedFrameOfPages(destSize, effectiveOrientation, true, singlePage, singlePage, null, null);
            } else {
                frame = frameForPage(singlePage, destSize, effectiveOrientation, false, false, true, true);
            }
        } else {
            Assertions.assertTrue(getIssue().usesSpreadLayout());
            Assertions.assertTrue(getLeftPage() != null);
            Assertions.assertTrue(getRightPage() != null);
            Orientation effectiveOrientation = hasForcedPageOrientation() ? getForcedPageOrientation() : orientation;
            frame = combinedFrameOfPages(destSize, effectiveOrientation, true, getLeftPage(), getRightPage(), null, null);
        }
        Assertions.assertTrue(frame.width() > 0 && frame.width() <= destSize.width);
        Assertions.assertTrue(frame.height() > 0 && frame.height() <= destSize.height);

        // Two-page frames get an even width so they split into equal halves. The width is rounded
        // up when destSize allows: a frame 901 wide becomes 902 if destSize.width is at least 902.
        if (getPageCount() == 2) {
            double width = Math.ceil(frame.width() / 2.0) * 2;
            if (destSize.width >= width) {
                frame.right = (int) (frame.left + width);
            } else {
                // Otherwise the width is floored to an even number, keeping left.
                frame.right = (int) (frame.left + Math.floor(frame.width() / 2.0) * 2);
            }
        }

        return frame;
    }

    /**
     * Returns one page's frame within destSize. A single page, or any page when evenIfSinglePage
     * is set, is scaled into the full width or, with spread margins, half of it. Two-page spreads
     * reuse combinedFrameOfPages and take the matching rect. The last step re-centres the frame
     * vertically in destSize on every path.
     */
    public Rect frameForPage(Page page, Size destSize, Orientation orientation, boolean shouldIncludeSpreadMargins, boolean evenIfSinglePage, boolean allowVirtualPage, boolean skipFullscreenGridThumbnailHack) {
        Orientation effectiveOrientation = (hasForcedPageOrientation()) ? getForcedPageOrientation() : orientation;

        Rect frame = new Rect();

        if (getPageCount() == 1 || evenIfSinglePage) {
            Size size = getIssue().getScreenSizeForOrientation(orientation);
            // The screen size comes from the orientation argument, not the forced one. A
            // destination narrower than half that screen, combined with the landscape-thumbnail
            // condition, switches layout to landscape.
            boolean oneScreenWide = (destSize.width < size.width / 2);
            boolean shouldSkipDoublePageDueToGridSize = skipFullscreenGridThumbnailHack && oneScreenWide && getShouldUseLandscapeLayoutForThumbnails();

            if (shouldSkipDoublePageDueToGridSize) {
                effectiveOrientation = Orientation.LANDSCAPE;
            }
            Size adjustedDestSize = destSize.copy();

            // In spread layout a normal page is fitted into half the width so it occupies its own
            // half; a fullscreen first page keeps the full width.
            if (shouldIncludeSpreadMargins && getIssue().usesSpreadLayout() && !shouldSkipDoublePageDueToGridSize && !getFirstPage().wantsFullscreenLayout()) {
                adjustedDestSize.width = (int) (adjustedDestSize.width / 2.0);
            }
            Size scaledImageSize;
            if (page.wantsFullscreenLayout()) {
                // Fullscreen pages take the adjusted box directly instead of scaling their image,
                // with the height reduced by one.
                scaledImageSize = new Size(adjustedDestSize.width, adjustedDestSize.height - 1);
            } else {
                scaledImageSize = page.scaledImageSize(adjustedDestSize, effectiveOrientation, allowVirtualPage);
            }

            frame.left = 0;
            frame.top = 0;
            frame.right = (int) scaledImageSize.width;
            frame.bottom = (int) scaledImageSize.height;

            if (getIssue().usesSpreadLayout()) {
                if (shouldSkipDoublePageDueToGridSize || page.wantsFullscreenLayout()) {
                    frame.offsetTo((int) ((destSize.width - scaledImageSize.width) / 2.0), 0);
                } else if (evenIfSinglePage) {
                    frame.offsetTo((int) ((destSize.width - scaledImageSize.width) / 2.0), 0);
                } else {
                    // In a spread, the left page is right-aligned to the half-width line and any
                    // other page starts at it. For example, half width 500 and scaled width 400
                    // put the left page at x 100 and the right page at x 500.
                    frame.offsetTo((int) (page == getLeftPage() ? (adjustedDestSize.width - scaledImageSize.width) : adjustedDestSize.width), 0);
                }
            } else {
                frame.offsetTo((int) ((destSize.width - scaledImageSize.width) / 2.0), 0);
            }
        } else {
            // Two-page spreads are laid out as a pair, so this path requires spread margins to be
            // included.
            Assertions.assertTrue(shouldIncludeSpreadMargins);
            Rect leftRect = new Rect();
            Rect rightRect = new Rect();
            combinedFrameOfPages(destSize, effectiveOrientation, allowVirtualPage, getLeftPage(), getRightPage(), leftRect, rightRect);
            frame = (page == getLeftPage()) ? leftRect : rightRect;
        }
        frame.offsetTo(frame.left, (int) ((destSize.height - frame.height()) / 2.0));
        return frame;
    }

    /**
     * Prefers the left page, so a spread holding only a right page still returns it; getLastPage
     * mirrors this with the right page first.
     */
    public Page getFirstPage() {
        if (mLeftPage != null) {
            return mLeftPage;
        }
        if (mRightPage != null) {
            return mRightPage;
        }
        return null;
    }

    public Orientation getForcedPageOrientation() {
        return mForcedPageOrientation;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public Page getLastPage() {
        if (mRightPage != null) {
            return mRightPage;
        }
        if (mLeftPage != null) {
            return mLeftPage;
        }
        return null;
    }

    public Page getLeftPage() {
        return mLeftPage;
    }

    /**
     * Counts the non-null pages and throws IllegalStateException when there are none, so callers
     * such as frameForBoundingSize also fail in that state.
     */
    public int getPageCount() {
        if (mLeftPage != null && mRightPage != null) {
            return 2;
        }
        if (mLeftPage != null) {
            return 1;
        }
        if (mRightPage != null) {
            return 1;
        }
        throw new IllegalStateException("Spread doesn't have pages '" + this + "'");
    }

    public ArrayList<Page> getPages() {
        ArrayList<Page> pages = new ArrayList<Page>();
        if (mLeftPage != null) {
            pages.add(mLeftPage);
        }
        if (mRightPage != null) {
            pages.add(mRightPage);
        }
        return pages;
    }

    public Page getRightPage() {
        return mRightPage;
    }

    /**
     * True only for a spread-layout issue whose single page wants fullscreen layout and has a
     * landscape page orientation; a missing issue logs an error and yields false.
     */
    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        if (mIssue == null) {
            Log.error("Issue is missing");
            return false;
        }
        return (getPageCount() == 1 &&
                getIssue().usesSpreadLayout() &&
                getFirstPage().wantsFullscreenLayout() &&
                getFirstPage().hasPageOrientationForOrientation(Orientation.LANDSCAPE));
    }

    /**
     * Computes the whole spread's frame inside the issue's grid bounding box. The page is then
     * fitted into a box with the bounding width and that frame's height.
     */
    public Size gridThumbnailSizeForPage(Page page, Orientation orientation) {
        Assertions.assertTrue(getIssue() != null);
        Assertions.assertTrue(getIssue().supportsPortrait() || getIssue().supportsLandscape());

        Size boundingSize = getIssue().boundingSizeForSpreadGridThumbnailsInOrientation(orientation);

        Size frameSize = Size.sizeFromRect(frameForBoundingSize(boundingSize, orientation));

        Assertions.assertTrue(frameSize.width <= boundingSize.width);
        Assertions.assertTrue(frameSize.height <= boundingSize.height);

        Rect frame = frameForPage(page, new Size(boundingSize.width, frameSize.height), orientation, true, false, true, false);

        return Size.sizeFromRect(frame);
    }

    public boolean hasForcedPageOrientation() {
        return mForcedPageOrientation != Orientation.INVALID;
    }

    @Override
    public boolean isValidJSON(JSONObject json) throws JSONParsingException {
        if (super.isValidJSON(json) == false) {
            return false;
        }

        // A spread needs at least one of the two page keys; isNull also treats an explicit JSON
        // null as missing.
        if (json.isNull("leftPage") && json.isNull("rightPage")) {
            Log.error("Dictionary is missing keys 'leftPage' and/or 'rightPage', json: '" + json + "'.");
            return false;
        }
        return true;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();

        if (getLeftPage() != null) {
            json.put("leftPage", getLeftPage().jsonRepresentation());
        }

        if (getRightPage() != null) {
            json.put("rightPage", getRightPage().jsonRepresentation());
        }

        // The key is written only when an orientation is forced; when it is absent on read, the
        // field keeps its INVALID default.
        if (hasForcedPageOrientation()) {
            json.put("forcedPageOrientation", getForcedPageOrientation().toInt());
        }

        json.put("indexInIssue", mIndexInIssue);

        return json;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("indexInIssue");
        return requiredKeys;
    }

    public void setForcedPageOrientation(Orientation forcedPageOrientation) {
        mForcedPageOrientation = forcedPageOrientation;
    }

    public void setIndexInIssue(int indexInIssue) {
        mIndexInIssue = indexInIssue;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    /**
     * The page must not be null, because this also points the page's spread back-reference at this
     * spread.
     */
    public void setLeftPage(Page leftPage) {
        mLeftPage = leftPage;
        mLeftPage.setSpread(this);
    }

    public void setRightPage(Page rightPage) {
        mRightPage = rightPage;
        mRightPage.setSpread(this);
    }

    @Override
    public String toString() {
        return "Spread@" + Integer.toHexString(super.hashCode()) + "{ indexInIssue=" + mIndexInIssue +
                ", leftPage=" + (mLeftPage != null ? mLeftPage.getIndexInIssue() : "none") +
                ", rightPage=" + (mRightPage != null ? mRightPage.getIndexInIssue() : "none") +
                (hasForcedPageOrientation() ? ", forcedPageOrientation=" + mForcedPageOrientation : "") +
                " }";
    }

    public Spread() {
        super();
    }

    /**
     * Each page is parsed only when its key is present, while indexInIssue is read
     * unconditionally, in line with requiredJSONKeys.
     */
    public Spread(JSONObject json) throws JSONParsingException, JSONException {
        super(json);
        if (json.has("leftPage")) {
            setLeftPage(new Page(json.getJSONObject("leftPage")));
        }
        if (json.has("rightPage")) {
            setRightPage(new Page(json.getJSONObject("rightPage")));
        }
        if (json.has("forcedPageOrientation")) {
            mForcedPageOrientation = Orientation.fromInt(json.getInt("forcedPageOrientation"));
        }
        mIndexInIssue = json.getInt("indexInIssue");
    }
}
