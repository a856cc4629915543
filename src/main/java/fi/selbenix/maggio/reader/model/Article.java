/*
 * Holds one article: optional TOC texts, a TOC flag, a spread layout mode and its ordered pages.
 * It links back both to its issue and to each of its pages. The JSON constructor parses the pages
 * and then hands them to setPages, so every page points back here. The page-number methods read
 * the pages' issue-wide indices and the issue's page list, so they only give useful values once
 * Issue.getPages has numbered the pages.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of the issue: its TOC texts and its pages in order.
 */
public class Article extends BaseModel {
    public enum SpreadLayoutMode {
        DEFAULT,
        FIRST_PAGE_ON_RIGHT
    }

    private String mID;
    private String mGuid;
    private String mKicker;
    private String mTitle;
    private String mShortDescription;
    private String mAuthor;
    private boolean mShowInToc;
    private SpreadLayoutMode mSpreadLayoutMode = SpreadLayoutMode.DEFAULT;
    private ArrayList<Page> mPages = new ArrayList<>();
    private Issue mIssue;

    public Article() {
        super();
    }

    public Article(JSONObject json) throws JSONParsingException, JSONException {
        super(json);
        // Optional texts stay null when absent. The TOC getters below turn null into an empty
        // string, but the JSON output keeps the raw fields.
        mID = json.optString("id", null);
        mGuid = json.optString("guid", null);
        mKicker = json.optString("kicker", null);
        mTitle = json.optString("title", null);
        mShortDescription = json.optString("shortDescription", null);
        mAuthor = json.optString("author", null);
        // showInToc and spreadLayoutMode are required, and getBoolean and getString throw
        // JSONException when either is missing. valueOf also throws IllegalArgumentException for a
        // name that is not a SpreadLayoutMode constant.
        mShowInToc = json.getBoolean("showInToc");
        mSpreadLayoutMode = SpreadLayoutMode.valueOf(json.getString("spreadLayoutMode"));
        ArrayList<Page> pages = new ArrayList<>();
        for (JSONObject pageJSON : jsonObjectArray(json.getJSONArray("pages"))) {
            pages.add(new Page(pageJSON));
        }
        // Goes through setPages rather than assigning the list directly, so each parsed page gets
        // its article back-link.
        setPages(pages);
    }

    /**
     * Keeps the display getters from returning null. For example, an article without a kicker
     * yields "" from getKicker.
     */
    private static String nonNull(String string) {
        return string != null ? string : "";
    }

    public String getID() {
        return mID;
    }

    public void setID(String ID) {
        mID = ID;
    }

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public String getKicker() {
        return nonNull(mKicker);
    }

    public void setKicker(String kicker) {
        mKicker = kicker;
    }

    public String getTitle() {
        return nonNull(mTitle);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getShortDescription() {
        return nonNull(mShortDescription);
    }

    public void setShortDescription(String shortDescription) {
        mShortDescription = shortDescription;
    }

    public String getAuthor() {
        return nonNull(mAuthor);
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public boolean isShowInToc() {
        return mShowInToc;
    }

    public void setShowInToc(boolean showInToc) {
        mShowInToc = showInToc;
    }

    public SpreadLayoutMode getSpreadLayoutMode() {
        return mSpreadLayoutMode;
    }

    public void setSpreadLayoutMode(SpreadLayoutMode spreadLayoutMode) {
        mSpreadLayoutMode = spreadLayoutMode;
    }

    public ArrayList<Page> getPages() {
        return mPages;
    }

    /**
     * Also links each page back to this article.
     */
    public void setPages(ArrayList<Page> pages) {
        mPages = pages;
        // Replacing the pages does not clear the issue's cached page and spread lists; only
        // Issue.setArticles and setUsesSpreadLayout do that.
        for (Page page : pages) {
            page.setArticle(this);
        }
    }

    public Issue getIssue() {
        return mIssue;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public Page getFirstPage() {
        return mPages.isEmpty() ? null : mPages.get(0);
    }

    /**
     * One-based position of the first page among all pages of the issue, ad pages included; 0
     * when the article has no pages.
     */
    public int getIndexOfFirstPage() {
        Page firstPage = getFirstPage();
        // Converts the zero-based index that Issue.getPages assigned into a one-based one. For
        // example, indexInIssue 4 gives 5.
        return firstPage != null ? firstPage.getIndexInIssue() + 1 : 0;
    }

    /**
     * One-based page number of the first page as printed, counting only non-ad pages; 0 when the
     * article has no pages.
     */
    public int getIndexOfFirstPageForDisplay() {
        Page firstPage = getFirstPage();
        if (firstPage == null || mIssue == null) {
            return 0;
        }
        // Counts non-ad pages up to and including the first page. For example, with issue pages
        // [p0, ad, p2] and p2 as the first page, the count is 1 at p0, is not raised at the ad,
        // and becomes 2 at p2, so the result is 2. If the first page is itself an ad page, the
        // count is not raised for it, so it gets the number of the last non-ad page before it, or
        // 0 at the start.
        int number = 0;
        for (Page page : mIssue.getPages()) {
            if (!page.isAdPage()) {
                number++;
            }
            if (page == firstPage) {
                return number;
            }
        }
        // Reached when the first page is not in the issue's page list, for example when the
        // article is not among the issue's articles.
        return 0;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        json.put("id", mID);
        json.put("guid", mGuid);
        // Null texts are passed as null, which removes the key. On reading back, optString then
        // falls back to null again.
        json.put("kicker", mKicker);
        json.put("title", mTitle);
        json.put("shortDescription", mShortDescription);
        json.put("author", mAuthor);
        json.put("showInToc", mShowInToc);
        // name() writes the exact constant that valueOf in the constructor expects.
        json.put("spreadLayoutMode", mSpreadLayoutMode.name());
        JSONArray pages = new JSONArray();
        for (Page page : mPages) {
            pages.put(page.jsonRepresentation());
        }
        json.put("pages", pages);
        return json;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("showInToc");
        requiredKeys.add("spreadLayoutMode");
        requiredKeys.add("pages");
        return requiredKeys;
    }
}
