/*
 * Holds an issue's metadata, its articles and its preplaced ad entries, and derives from the
 * articles the flat page list and the spread list the reader lays out. getPages and getSpreads
 * build these lists lazily and cache them in mPages and mSpreads. setArticles and
 * setUsesSpreadLayout clear both caches, so the next call rebuilds them. getSpreads builds from
 * getPages, which links every page to this issue and numbers it, so the two can be called in any
 * order. Screen and grid sizes come from the Maggio instance's display environment. The JSON form
 * carries the metadata, articles, ad entries and each spread's forced orientation.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.Maggio;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The issue model parsed from the metadata XML. Pages and spreads are derived from the articles.
 */
public class Issue extends BaseModel {
    /**
     * Lowest metadata (and package) version this reader understands.
     */
    public static final int METADATA_VERSION_MINIMUM = 2;

    /**
     * Spreads per row of the thumbnail grid.
     */
    private static final int GRID_COLUMNS_PORTRAIT = 2;
    /**
     * Example: a 1920-wide landscape screen gives cells 640 wide with three columns.
     */
    private static final int GRID_COLUMNS_LANDSCAPE = 3;

    private String mGUID;
    private String mID;
    private int mMetadataVersion;
    private int mPackageVersion;
    private String mVariantName;
    private String mProductName;
    private String mProductTag;
    private String mProduct;
    private Date mPublishDate;
    private boolean mSupportsZooming;
    /**
     * The default of 1 applies only to issues built with the no-argument constructor. The JSON
     * constructor always overwrites it, because maximumZoomFactor is a required key.
     */
    private float mMaximumZoomFactor = 1;
    private float mCustomMaximumZoomFactor;
    private boolean mUsesSpreadLayout;
    private String mAdSlotName;
    private boolean mSupportsPortrait;
    private boolean mSupportsLandscape;
    private String mTitle;
    private String mLongDescription;
    private String mCommonBitmapStorePath;
    private ArrayList<Article> mArticles = new ArrayList<>();
    /**
     * Maps an ad identifier to its ad info. It is empty, never null, after JSON parsing even when
     * the input has no adInfos.
     */
    private HashMap<String, AdInfo> mAdInfos = new HashMap<>();

    /**
     * Neither path is part of the JSON form, so both are null after parsing until set.
     * Page.isAdLoaded returns false while the ads container path is null.
     */
    private File mIssueBasePath;
    private File mAdsContainerPath;

    /**
     * Derived caches. Null means they must be rebuilt on the next getPages or getSpreads call.
     */
    private ArrayList<Page> mPages;
    private ArrayList<Spread> mSpreads;

    public Issue() {
        super();
    }

    public Issue(JSONObject json) throws JSONParsingException, JSONException {
        super(json);
        // guid, metadataVersion and packageVersion are required; getString and getInt throw
        // JSONException when they are missing.
        mGUID = json.getString("guid");
        mID = json.optString("id", null);
        mMetadataVersion = json.getInt("metadataVersion");
        mPackageVersion = json.getInt("packageVersion");
        mVariantName = json.optString("variantName", null);
        mProductName = json.optString("productName", null);
        mProductTag = json.optString("productTag", null);
        mProduct = json.optString("product", null);
        // publishDate is epoch milliseconds, the same form that jsonRepresentationInternal writes
        // through getTime.
        mPublishDate = json.has("publishDate") ? new Date(json.getLong("publishDate")) : null;
        mSupportsZooming = json.optBoolean("supportsZooming", false);
        mMaximumZoomFactor = (float) json.getDouble("maximumZoomFactor");
        mUsesSpreadLayout = json.getBoolean("usesSpreadLayout");
        mAdSlotName = json.optString("adSlotName", null);
        mSupportsPortrait = json.optBoolean("supportsPortrait", false);
        mSupportsLandscape = json.optBoolean("supportsLandscape", false);
        mTitle = json.optString("title", null);
        mLongDescription = json.optString("longDescription", null);
        mCommonBitmapStorePath = json.optString("commonBitmapStorePath", null);

        ArrayList<Article> articles = new ArrayList<>();
        for (JSONObject articleJSON : jsonObjectArray(json.getJSONArray("articles"))) {
            Article article = new Article(articleJSON);
            // Linking the issue here lets article code reach it at once; getPages sets it again
            // when it builds the page list.
            article.setIssue(this);
            articles.add(article);
        }
        // setArticles also clears the page and spread caches, so they are built from these
        // articles on first use.
        setArticles(articles);

        HashMap<String, AdInfo> adInfos = new HashMap<>();
        JSONObject adInfosJSON = json.optJSONObject("adInfos");
        // adInfos is optional; without it the map stays empty. A JSONObject holds each key once,
        // so no entry is overwritten here.
        if (adInfosJSON != null) {
            Iterator<String> keys = adInfosJSON.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                adInfos.put(key, new AdInfo(adInfosJSON.getJSONObject(key)));
            }
        }
        mAdInfos = adInfos;

        // Spreads are derived again from the pages; the orientations the parser forced on them
        // are restored by index.
        JSONArray forcedOrientations = json.optJSONArray("spreadForcedPageOrientations");
        // This runs after mUsesSpreadLayout and the articles are set, so getSpreads pairs the
        // pages the same way as when the orientations were saved, and the indices line up. The
        // loop stops at the shorter of the two lists: with 5 spreads and 3 saved entries, only
        // spreads 0 to 2 are set and the other two keep their default.
        if (forcedOrientations != null) {
            ArrayList<Spread> spreads = getSpreads();
            for (int i = 0; i < forcedOrientations.length() && i < spreads.size(); i++) {
                spreads.get(i).setForcedPageOrientation(Orientation.fromInt(forcedOrientations.getInt(i)));
            }
        }
    }

    //region Identity and metadata

    public String getGUID() {
        return mGUID;
    }

    public void setGUID(String GUID) {
        mGUID = GUID;
    }

    public String getID() {
        return mID;
    }

    public void setID(String ID) {
        mID = ID;
    }

    public int getMetadataVersion() {
        return mMetadataVersion;
    }

    public void setMetadataVersion(int metadataVersion) {
        mMetadataVersion = metadataVersion;
    }

    public int getPackageVersion() {
        return mPackageVersion;
    }

    public void setPackageVersion(int packageVersion) {
        mPackageVersion = packageVersion;
    }

    public String getVariantName() {
        return mVariantName;
    }

    public void setVariantName(String variantName) {
        mVariantName = variantName;
    }

    /**
     * The m-variants are drawn by the native MDF renderer.
     */
    public boolean isNativeRenderVariant() {
        // A null variant name gives false, because equals is called on the literal.
        return "m2017".equals(mVariantName) || "m2021".equals(mVariantName);
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    public String getProductTag() {
        return mProductTag;
    }

    public void setProductTag(String productTag) {
        mProductTag = productTag;
    }

    public String getProduct() {
        return mProduct;
    }

    public void setProduct(String product) {
        mProduct = product;
    }

    public Date getPublishDate() {
        return mPublishDate;
    }

    public void setPublishDate(Date publishDate) {
        mPublishDate = publishDate;
    }

    public boolean supportsZooming() {
        return mSupportsZooming;
    }

    public void setSupportsZooming(boolean supportsZooming) {
        mSupportsZooming = supportsZooming;
    }

    public float getMaximumZoomFactor() {
        return mMaximumZoomFactor;
    }

    public void setMaximumZoomFactor(float maximumZoomFactor) {
        mMaximumZoomFactor = maximumZoomFactor;
    }

    /**
     * A zoom factor set by the app; 0 (the default) means the issue's own factor is used.
     */
    public float getCustomMaximumZoomFactor() {
        return mCustomMaximumZoomFactor;
    }

    public void setCustomMaximumZoomFactor(float customMaximumZoomFactor) {
        mCustomMaximumZoomFactor = customMaximumZoomFactor;
    }

    public boolean usesSpreadLayout() {
        return mUsesSpreadLayout;
    }

    public void setUsesSpreadLayout(boolean usesSpreadLayout) {
        mUsesSpreadLayout = usesSpreadLayout;
        // Spread pairing depends on this flag, so the cached lists must be rebuilt.
        invalidateStructure();
    }

    public String getAdSlotName() {
        return mAdSlotName;
    }

    public void setAdSlotName(String adSlotName) {
        mAdSlotName = adSlotName;
    }

    public boolean supportsPortrait() {
        return mSupportsPortrait;
    }

    public void setSupportsPortrait(boolean supportsPortrait) {
        mSupportsPortrait = supportsPortrait;
    }

    public boolean supportsLandscape() {
        return mSupportsLandscape;
    }

    public void setSupportsLandscape(boolean supportsLandscape) {
        mSupportsLandscape = supportsLandscape;
    }

    public boolean supportsOrientation(Orientation orientation) {
        // Any value other than PORTRAIT or LANDSCAPE, including null, gives false.
        return orientation == Orientation.PORTRAIT ? mSupportsPortrait : orientation == Orientation.LANDSCAPE && mSupportsLandscape;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getLongDescription() {
        return mLongDescription;
    }

    public void setLongDescription(String longDescription) {
        mLongDescription = longDescription;
    }

    public String getCommonBitmapStorePath() {
        return mCommonBitmapStorePath;
    }

    public void setCommonBitmapStorePath(String commonBitmapStorePath) {
        mCommonBitmapStorePath = commonBitmapStorePath;
    }

    public HashMap<String, AdInfo> getAdInfos() {
        return mAdInfos;
    }

    public void setAdInfos(HashMap<String, AdInfo> adInfos) {
        mAdInfos = adInfos;
    }

    public File getIssueBasePath() {
        return mIssueBasePath;
    }

    public void setIssueBasePath(File issueBasePath) {
        mIssueBasePath = issueBasePath;
    }

    public File getAdsContainerPath() {
        return mAdsContainerPath;
    }

    public void setAdsContainerPath(File adsContainerPath) {
        mAdsContainerPath = adsContainerPath;
    }

    //endregion

    //region Structure

    public ArrayList<Article> getArticles() {
        return mArticles;
    }

    public void setArticles(ArrayList<Article> articles) {
        mArticles = articles;
        // Only replacing the list clears the caches. Changes made through the list returned by
        // getArticles, or through an article's setPages, leave the cached pages and spreads as
        // they were.
        invalidateStructure();
    }

    private void invalidateStructure() {
        mPages = null;
        mSpreads = null;
    }

    /**
     * Articles with showInToc, in issue order.
     */
    public ArrayList<Article> getArticlesForToc() {
        // Returns a new list on each call, so callers may change it without affecting the issue.
        ArrayList<Article> articles = new ArrayList<>();
        for (Article article : mArticles) {
            if (article.isShowInToc()) {
                articles.add(article);
            }
        }
        return articles;
    }

    /**
     * All pages of all articles in order, each with its index and issue set.
     */
    public synchronized ArrayList<Page> getPages() {
        // Synchronized together with getSpreads, so concurrent callers do not build the cache
        // twice or see a half-built list. Indices follow list size: articles with 3 and 2 pages
        // give indices 0 to 4, and the second article's first page gets 3.
        if (mPages == null) {
            ArrayList<Page> pages = new ArrayList<>();
            for (Article article : mArticles) {
                // Sets the article's issue link again, so articles added without one still reach
                // this issue.
                article.setIssue(this);
                for (Page page : article.getPages()) {
                    page.setIndexInIssue(pages.size());
                    page.setIssue(this);
                    pages.add(page);
                }
            }
            mPages = pages;
        }
        return mPages;
    }

    /**
     * The pages paired into spreads. Without spread layout every page is a spread of its own. With
     * it, pages are paired left and right; a full-screen (ad) page stands alone, and the first page
     * of an article with FIRST_PAGE_ON_RIGHT that would open a spread is put alone on the right.
     */
    public synchronized ArrayList<Spread> getSpreads() {
        if (mSpreads == null) {
            ArrayList<Spread> spreads = new ArrayList<>();
            Spread open = null;
            // Example with spread layout on: p0, p1 and p2 of a DEFAULT article, then ad page p3,
            // then p4 and p5 of a FIRST_PAGE_ON_RIGHT article. The result is [p0|p1], [p2|-],
            // [p3], [-|p4] and [p5|-], so 5 spreads.
            for (Page page : getPages()) {
                if (!mUsesSpreadLayout || page.wantsFullscreenLayout()) {
                    // Closes a half-filled spread before the stand-alone page, so the spreads stay
                    // in page order.
                    if (open != null) {
                        spreads.add(open);
                        open = null;
                    }
                    Spread spread = new Spread();
                    spread.setLeftPage(page);
                    spreads.add(spread);
                    continue;
                }
                if (open != null) {
                    // The second page of a pair always takes the right side. This also applies to
                    // the first page of a FIRST_PAGE_ON_RIGHT article when a spread is already
                    // open.
                    open.setRightPage(page);
                    spreads.add(open);
                    open = null;
                    continue;
                }
                Article article = page.getArticle();
                boolean firstPageOnRight = article != null && article.getFirstPage() == page
                        && article.getSpreadLayoutMode() == Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT;
                Spread spread = new Spread();
                if (firstPageOnRight) {
                    spread.setRightPage(page);
                    spreads.add(spread);
                } else {
                    spread.setLeftPage(page);
                    open = spread;
                }
            }
            // An odd last page is left as a spread with only a left page.
            if (open != null) {
                spreads.add(open);
            }
            // Spread indices are zero-based and follow spread order, the same order in which the
            // forced orientations are saved and restored.
            for (int i = 0; i < spreads.size(); i++) {
                spreads.get(i).setIndexInIssue(i);
                spreads.get(i).setIssue(this);
            }
            mSpreads = spreads;
        }
        return mSpreads;
    }

    //endregion

    //region Layout

    public Size getScreenPortraitSize() {
        // Needs a configured Maggio instance with a display environment.
        return Maggio.getInstance().getDisplayEnvironment().getScreenPortraitSize();
    }

    public Size getScreenLandscapeSize() {
        return Maggio.getInstance().getDisplayEnvironment().getScreenLandscapeSize();
    }

    public Size getScreenSizeForOrientation(Orientation orientation) {
        return orientation == Orientation.LANDSCAPE ? getScreenLandscapeSize() : getScreenPortraitSize();
    }

    /**
     * The cell a spread is fitted into in the thumbnail grid: the screen divided by the number of
     * columns.
     */
    public Size boundingSizeForSpreadGridThumbnailsInOrientation(Orientation orientation) {
        int columns = orientation == Orientation.LANDSCAPE ? GRID_COLUMNS_LANDSCAPE : GRID_COLUMNS_PORTRAIT;
        Size screenSize = getScreenSizeForOrientation(orientation);
        // Each side is divided by the column count and truncated. For example, a 1080 by 1920
        // portrait screen with 2 columns gives 540 by 960, and a side of 1000 with 3 columns gives
        // 333.
        return new Size((int) (screenSize.width / columns), (int) (screenSize.height / columns));
    }

    public Size sizeOfGridThumbnailInOrientation(Orientation orientation) {
        return boundingSizeForSpreadGridThumbnailsInOrientation(orientation);
    }

    //endregion

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        json.put("guid", mGUID);
        json.put("id", mID);
        json.put("metadataVersion", mMetadataVersion);
        json.put("packageVersion", mPackageVersion);
        json.put("variantName", mVariantName);
        json.put("productName", mProductName);
        json.put("productTag", mProductTag);
        json.put("product", mProduct);
        if (mPublishDate != null) {
            // Omitted when there is no date, which matches the has check in the constructor.
            json.put("publishDate", mPublishDate.getTime());
        }
        json.put("supportsZooming", mSupportsZooming);
        json.put("maximumZoomFactor", mMaximumZoomFactor);
        json.put("usesSpreadLayout", mUsesSpreadLayout);
        json.put("adSlotName", mAdSlotName);
        json.put("supportsPortrait", mSupportsPortrait);
        json.put("supportsLandscape", mSupportsLandscape);
        json.put("title", mTitle);
        json.put("longDescription", mLongDescription);
        json.put("commonBitmapStorePath", mCommonBitmapStorePath);
        JSONArray articles = new JSONArray();
        for (Article article : mArticles) {
            articles.put(article.jsonRepresentation());
        }
        json.put("articles", articles);
        JSONObject adInfos = new JSONObject();
        for (AdInfo adInfo : mAdInfos.values()) {
            // Entries are keyed by each ad info's identifier, not by the key they were parsed
            // under. An entry whose key and identifier differ is renamed on a round trip, and two
            // entries with the same identifier leave only the one written last.
            adInfos.put(adInfo.getIdentifier(), adInfo.jsonRepresentation());
        }
        json.put("adInfos", adInfos);
        JSONArray forcedOrientations = new JSONArray();
        // Builds the spreads if they are not cached yet, and writes one entry per spread in index
        // order.
        for (Spread spread : getSpreads()) {
            forcedOrientations.put(spread.getForcedPageOrientation().toInt());
        }
        json.put("spreadForcedPageOrientations", forcedOrientations);
        return json;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        // Only these keys are required at this level; every other field has a fallback when
        // parsing.
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("guid");
        requiredKeys.add("metadataVersion");
        requiredKeys.add("packageVersion");
        requiredKeys.add("maximumZoomFactor");
        requiredKeys.add("usesSpreadLayout");
        requiredKeys.add("articles");
        return requiredKeys;
    }

    @Override
    public String toString() {
        return "Issue@" + Integer.toHexString(hashCode()) + "{ guid=" + mGUID + ", id=" + mID + ", title=" + mTitle + " }";
    }
}
