/*
 * Models one page of an article, with optional portrait and landscape versions and back-links to
 * its article, issue and spread. Article.setPages sets the article, Issue.getPages sets the issue
 * and the zero-based index, and the orientation setters link each version back to this page. The
 * size methods choose a version for the requested orientation and can fall back to the other one.
 * They fit it to the issue's screen size and scale the result by a factor that the display
 * environment derives from the issue's zoom settings. Those methods need mIssue set and at least
 * one version present.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of an article, with a portrait and/or landscape orientation.
 */
public class Page extends BaseModel {
    private String mGuid;
    private String mAnalyticsID;
    private String mAdID;
    /**
     * Set only through setSlotAdPage. It is neither read from nor written to JSON, so it does not
     * survive a round trip.
     */
    private boolean mSlotAdPage;
    private boolean mNoAdsAfter;
    private Article mArticle;
    private Issue mIssue;
    private Spread mSpread;
    /**
     * Zero-based position among all pages of the issue. Issue.getPages overwrites it whenever it
     * builds the page list.
     */
    private int mIndexInIssue;
    private PageOrientation mPortraitPageOrientation;
    private PageOrientation mLandscapePageOrientation;

    public Page() {
        super();
    }

    public Page(JSONObject json) throws JSONParsingException, JSONException {
        super(json);
        mGuid = json.optString("guid", null);
        mAnalyticsID = json.optString("analyticsID", null);
        mAdID = json.optString("adID", null);
        mNoAdsAfter = json.optBoolean("noAdsAfter", false);
        // Falls back to 0; the value that counts is assigned by Issue.getPages.
        mIndexInIssue = json.optInt("indexInIssue", 0);
        if (json.has("portraitPageOrientation")) {
            // Goes through the setters, so each parsed version is linked back to this page.
            setPortraitPageOrientation(new PageOrientation(json.getJSONObject("portraitPageOrientation")));
        }
        if (json.has("landscapePageOrientation")) {
            setLandscapePageOrientation(new PageOrientation(json.getJSONObject("landscapePageOrientation")));
        }
    }

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public String getAnalyticsID() {
        return mAnalyticsID;
    }

    public void setAnalyticsID(String analyticsID) {
        mAnalyticsID = analyticsID;
    }

    public String getAdID() {
        return mAdID;
    }

    public void setAdID(String adID) {
        mAdID = adID;
    }

    public boolean isAdPage() {
        // Either a preplaced ad ID or the slot flag makes this an ad page. This in turn makes it
        // stand alone in the spread layout.
        return mAdID != null || mSlotAdPage;
    }

    public void setSlotAdPage(boolean slotAdPage) {
        mSlotAdPage = slotAdPage;
    }

    /**
     * True when the preplaced ad of this page has been loaded into the issue's ads container.
     */
    public boolean isAdLoaded() {
        // All guards run before Maggio.getInstance is touched, so an unconfigured instance or
        // missing issue data gives false instead of reaching the ad manager.
        if (mAdID == null || mIssue == null || mIssue.getAdsContainerPath() == null || !Maggio.isInstanceConfigured()) {
            return false;
        }
        AdManager adManager = Maggio.getInstance().getAdManager();
        return adManager != null && adManager.hasLoadedAd(mAdID, mIssue.getAdsContainerPath());
    }

    public boolean isNoAdsAfter() {
        return mNoAdsAfter;
    }

    public void setNoAdsAfter(boolean noAdsAfter) {
        mNoAdsAfter = noAdsAfter;
    }

    public Article getArticle() {
        return mArticle;
    }

    public void setArticle(Article article) {
        mArticle = article;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public Spread getSpread() {
        return mSpread;
    }

    public void setSpread(Spread spread) {
        mSpread = spread;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public void setIndexInIssue(int indexInIssue) {
        mIndexInIssue = indexInIssue;
    }

    public PageOrientation getPortraitPageOrientation() {
        return mPortraitPageOrientation;
    }

    /**
     * Also links the orientation back to this page.
     */
    public void setPortraitPageOrientation(PageOrientation portraitPageOrientation) {
        mPortraitPageOrientation = portraitPageOrientation;
        if (portraitPageOrientation != null) {
            portraitPageOrientation.setPage(this);
        }
    }

    public PageOrientation getLandscapePageOrientation() {
        return mLandscapePageOrientation;
    }

    public void setLandscapePageOrientation(PageOrientation landscapePageOrientation) {
        mLandscapePageOrientation = landscapePageOrientation;
        if (landscapePageOrientation != null) {
            landscapePageOrientation.setPage(this);
        }
    }

    public PageOrientation getPageOrientation(Orientation orientation) {
        if (orientation == Orientation.PORTRAIT) {
            return mPortraitPageOrientation;
        }
        if (orientation == Orientation.LANDSCAPE) {
            return mLandscapePageOrientation;
        }
        // A null orientation, or any value other than the two, has no version.
        return null;
    }

    public boolean hasPageOrientationForOrientation(Orientation orientation) {
        return getPageOrientation(orientation) != null;
    }

    /**
     * The orientation to lay out in: the requested one, or with allowVirtualPage the other one
     * when the page has no version for the requested orientation.
     */
    private PageOrientation layoutPageOrientation(Orientation orientation, boolean allowVirtualPage) {
        PageOrientation pageOrientation = getPageOrientation(orientation);
        if (pageOrientation == null && allowVirtualPage) {
            // Example: landscape is requested, only the portrait version exists and
            // allowVirtualPage is true, so the portrait version is laid out instead.
            pageOrientation = getPageOrientation(orientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT);
        }
        return pageOrientation;
    }

    /**
     * The page size fitted into destSize, keeping its aspect ratio.
     */
    public Size scaledImageSize(Size destSize, Orientation orientation, boolean allowVirtualPage) {
        PageOrientation pageOrientation = layoutPageOrientation(orientation, allowVirtualPage);
        if (pageOrientation == null || pageOrientation.getPageSize() == null) {
            // Throws rather than returning null, so a page with no usable version fails at the
            // point of layout.
            throw new IllegalStateException("No page orientation " + orientation + " for page " + this);
        }
        return pageOrientation.getPageSize().scaleToFitInSize(destSize);
    }

    /**
     * Ad pages fill the whole screen instead of taking half of a spread.
     */
    public boolean wantsFullscreenLayout() {
        return isAdPage();
    }

    /**
     * The page fitted to the screen of the orientation: the size that zoom factors scale.
     */
    private Size screenFittedSize(Orientation orientation) {
        // Always allows the fallback version and needs mIssue set; it throws when the page has
        // neither version.
        return scaledImageSize(mIssue.getScreenSizeForOrientation(orientation), orientation, true);
    }

    private float explicitMaximumZoomFactor() {
        // A positive custom factor wins; otherwise the issue's own factor applies. For example,
        // custom 0 with issue 3 gives 3, custom 2 gives 2, and a negative custom value counts as
        // unset.
        return mIssue.getCustomMaximumZoomFactor() > 0 ? mIssue.getCustomMaximumZoomFactor() : mIssue.getMaximumZoomFactor();
    }

    private Size originalPageSize(Orientation orientation) {
        PageOrientation pageOrientation = layoutPageOrientation(orientation, true);
        // In the zoom methods, screenFittedSize runs first and throws when no version exists, so
        // this lookup then finds one.
        return pageOrientation != null ? pageOrientation.getOriginalPageSize() : null;
    }

    /**
     * The largest size the page is rendered at while zoomed; also limited by memory.
     */
    public IntSize maximumZoomedRenderSizeForOrientation(Orientation orientation) {
        Size fittedSize = screenFittedSize(orientation);
        DisplayEnvironment displayEnvironment = Maggio.getInstance().getDisplayEnvironment();
        // The display environment gets the explicit and the issue factor together with the
        // original and fitted sizes, and returns a multiplier for the fitted size. For example, a
        // fitted size of 1000 by 1400 with scale 2.5 becomes 2500 by 3500 before the conversion to
        // whole numbers.
        float scale = displayEnvironment.getMaxZoomedRenderScaleFactor(explicitMaximumZoomFactor(),
                originalPageSize(orientation), fittedSize, mIssue.getMaximumZoomFactor());
        return fittedSize.scale(scale).getIntSize();
    }

    /**
     * The largest size the page can be zoomed to on screen; the fitted size when the issue doesn't
     * support zooming.
     */
    public Size maximumZoomedViewSizeForOrientation(Orientation orientation) {
        Size fittedSize = screenFittedSize(orientation);
        DisplayEnvironment displayEnvironment = Maggio.getInstance().getDisplayEnvironment();
        float scale = displayEnvironment.getMaxZoomedViewScaleFactor(explicitMaximumZoomFactor(),
                originalPageSize(orientation), fittedSize, mIssue.getMaximumZoomFactor());
        // The scale is computed either way but is replaced by 1 when the issue does not support
        // zooming.
        return fittedSize.scale(mIssue.supportsZooming() ? scale : 1);
    }

    /**
     * Size of this page in the thumbnail grid when its spread is shown in the given orientation.
     */
    public Size thumbnailSizeForSpreadOrientation(Orientation orientation) {
        // mSpread must have been set through setSpread before this is called.
        return mSpread.gridThumbnailSizeForPage(this, orientation);
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        json.put("guid", mGuid);
        json.put("analyticsID", mAnalyticsID);
        json.put("adID", mAdID);
        json.put("noAdsAfter", mNoAdsAfter);
        // Written so the constructor can restore it, although Issue.getPages reassigns it anyway.
        json.put("indexInIssue", mIndexInIssue);
        if (mPortraitPageOrientation != null) {
            json.put("portraitPageOrientation", mPortraitPageOrientation.jsonRepresentation());
        }
        if (mLandscapePageOrientation != null) {
            json.put("landscapePageOrientation", mLandscapePageOrientation.jsonRepresentation());
        }
        return json;
    }

    @Override
    public String toString() {
        // The ad ID appears only when one is set.
        return "Page@" + Integer.toHexString(hashCode()) + "{ guid=" + mGuid + ", indexInIssue=" + mIndexInIssue + (mAdID != null ? ", adID=" + mAdID : "") + " }";
    }
}
