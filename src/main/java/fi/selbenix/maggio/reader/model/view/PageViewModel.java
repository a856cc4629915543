/*
 * Wraps one page for display, either an existing issue page or a placeholder page made for a slot
 * ad. It keeps its own index in the issue, which the owning issue view model raises as ads are
 * inserted before it. Most getters forward to the wrapped page or its article. The slot ad info is
 * present only for placeholders and supplies the ad flight.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.HtmlOverlay;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Thumbnail;

import java.util.ArrayList;
import java.util.List;

public class PageViewModel {
    private final Page mPage;
    private final SpreadViewModel mSpreadViewModel;
    private final IssueViewModel mIssueViewModel;
    private int mIndexInIssue;
    private final SlotAdInfo mSlotAdInfo;

    /**
     * Builds a placeholder page flagged as a slot ad page and tied to the issue. indexInIssue is
     * set both on the page and in this view model.
     */
    public PageViewModel(SlotAdInfo slotAdInfo, int indexInIssue,
                         SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        mPage = new Page();
        mPage.setIssue(issueViewModel.getIssue());
        mPage.setSlotAdPage(true);
        mPage.setIndexInIssue(indexInIssue);

        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;
        // Gives the placeholder a portrait and a landscape orientation, each with a 1 by 1 page
        // size and one 1 by 1 thumbnail.
        createSlotAdPageOrientations(mPage);
        mSlotAdInfo = slotAdInfo;
        mIndexInIssue = indexInIssue;
    }


    public PageViewModel(Page page, SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        mPage = page;
        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;
        // The index starts from the page's own value. Later increments change only this copy, not
        // the page.
        mIndexInIssue = page.getIndexInIssue();
        mSlotAdInfo = null;
    }

    private PageOrientation createPageOrientation(Orientation orientation, Page page) {
        PageOrientation pageOrientation = new PageOrientation();
        pageOrientation.setOrientation(orientation);
        pageOrientation.setPage(page);
        pageOrientation.setPageSize(new Size(1, 1));

        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setSize(new Size(1, 1));
        ArrayList<Thumbnail> thumbnails = new ArrayList<>();
        thumbnails.add(thumbnail);
        pageOrientation.setThumbnails(thumbnails);

        return pageOrientation;
    }

    private void createSlotAdPageOrientations(Page page) {
        mPage.setPortraitPageOrientation(
                createPageOrientation(Orientation.PORTRAIT, page));
        mPage.setLandscapePageOrientation(
                createPageOrientation(Orientation.LANDSCAPE, page));
    }

    public String getAdID() {
        return mPage.getAdID();
    }

    public String getAnalyticsID() {
        return mPage.getAnalyticsID();
    }

    /**
     * Walks the issue's pages in order, skipping ad pages and counting from zero, until the GUID
     * matches. For the pages content A, ad, content B, page B yields 1. Ad pages and pages not
     * found yield -1.
     */
    public int getContentIndexInIssue() {
        if (mPage.isAdPage()) {
            return -1;
        }

        int contentIndex = -1;

        List<Page> pages = mPage.getIssue().getPages();
        for (Page page : pages) {
            if (page.isAdPage()) {
                continue;
            }

            contentIndex++;

            if (page.getGuid().equals(mPage.getGuid())) {
                return contentIndex;
            }
        }

        return -1;
    }

    public String getGuid() {
        return mPage.getGuid();
    }

    /**
     * Gives a one-based content number. The -1 for ad or unknown pages becomes 0.
     */
    public int getIndexForExternalUse() {
        return getContentIndexInIssue() + 1;
    }

    public String getIndexHtmlPathUrl(HtmlOverlay htmlOverlay) {
        return htmlOverlay.getIndexHtmlPathUrl(mPage);
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public IssueViewModel getIssue() {
        return mIssueViewModel;
    }

    /**
     * Returns null when the page has no article; getTitle does the same.
     */
    public String getKicker() {
        Article article = mPage.getArticle();
        return article == null ? null : article.getKicker();
    }

    public Page getPage() {
        return mPage;
    }

    public PageOrientation getPageOrientation(Orientation effectiveOrientation) {
        return mPage.getPageOrientation(effectiveOrientation);
    }

    public SlotAdFlight getSlotAdFlight() {
        // Returns null for regular pages, which have no slot ad info.
        return mSlotAdInfo != null ? mSlotAdInfo.getSlotAdFlight() : null;
    }

    public SpreadViewModel getSpread() {
        return mSpreadViewModel;
    }

    public String getTitle() {
        Article article = mPage.getArticle();
        return article == null ? null : article.getTitle();
    }

    public void incrementIndexInIssue() {
        ++mIndexInIssue;
    }

    public boolean isAdPage() {
        // True for pages the issue marks as ads and for every slot ad placeholder.
        return mPage.isAdPage() || mSlotAdInfo != null;
    }

    public IntSize maximumZoomedRenderSizeForOrientation(Orientation effectiveOrientation) {
        return mPage.maximumZoomedRenderSizeForOrientation(effectiveOrientation);
    }

    public Size maximumZoomedViewSizeForOrientation(Orientation effectiveOrientation) {
        return mPage.maximumZoomedViewSizeForOrientation(effectiveOrientation);
    }

    public Size thumbnailSizeForSpreadOrientation(Orientation effectiveOrientation) {
        return mPage.thumbnailSizeForSpreadOrientation(effectiveOrientation);
    }

    @Override
    public String toString() {
        return "PageViewModel{" +
                "mPage=" + mPage +
                ", mIndexInIssue=" + mIndexInIssue +
                '}';
    }
}
