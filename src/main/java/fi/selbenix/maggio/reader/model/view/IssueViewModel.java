/*
 * Wraps an issue with view models for its spreads and pages, and keeps two ordered lists that must
 * agree. Each spread view model owns the page view models for its pages, and the flat page list
 * holds those same objects in issue order. Slot ads are added after construction: flights are
 * requested between spreads, and each is spliced into both lists as a one-page spread, shifting
 * the indices of everything after it. Most other getters forward to the wrapped issue.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IssueViewModel {
    private final Issue mIssue;
    private final List<SpreadViewModel> mSpreads;
    private final List<PageViewModel> mPages;

    public IssueViewModel(Issue issue) {
        mIssue = issue;
        // Spreads must be built before pages, because page view models are looked up inside the
        // spreads rather than created anew. mPages is still null while the spread view models are
        // constructed with this.
        mSpreads = createSpreadViewModels(issue.getSpreads(), this);
        mPages = createPageViewModels(issue.getPages());
    }

    /**
     * Finds, for each page in issue order, the page view model already created by some spread,
     * matching by object identity. A page that no spread holds throws IllegalStateException, so
     * every issue page must belong to a spread.
     */
    private List<PageViewModel> createPageViewModels(List<Page> pages) {
        List<PageViewModel> pageViewModels = new ArrayList<>();

        for (Page page : pages) {
            PageViewModel foundPageViewModel = null;
            for (SpreadViewModel spreadViewModel : mSpreads) {
                foundPageViewModel = spreadViewModel.getPageViewModelForPage(page);
                if (foundPageViewModel != null) {
                    break;
                }
            }

            if (foundPageViewModel == null) {
                throw new IllegalStateException("No page view model found for page.");
            }

            pageViewModels.add(foundPageViewModel);
        }

        return pageViewModels;
    }

    private List<SpreadViewModel> createSpreadViewModels(List<Spread> spreads, IssueViewModel issueViewModel) {
        List<SpreadViewModel> spreadViewModels = new ArrayList<>();

        for (Spread spread : spreads) {
            spreadViewModels.add(new SpreadViewModel(spread, issueViewModel));
        }

        return spreadViewModels;
    }

    public void addSlotInfos(List<SlotAdInfo> slotAdInfos) {
        int slotAdInfoIndex = 0;
        for (SlotAdInfo slotAdInfo : slotAdInfos) {
            // Add up slot ad index to spread index to account for previously added slot ads that
            // now exist in the issue.
            int spreadIndex = slotAdInfo.getSpreadIndex() + slotAdInfoIndex;
            SpreadViewModel spreadViewModel = mSpreads.get(spreadIndex);
            PageViewModel firstPage = spreadViewModel.getFirstPage();
            // The new page takes the index of the displaced spread's first page, so it lands in
            // mPages just before that page.
            int slotAdIndex = firstPage.getIndexInIssue();
            SpreadViewModel newSlotAdSpreadViewModel = new SpreadViewModel(slotAdInfo, spreadIndex,
                    slotAdIndex, this);

            mPages.add(slotAdIndex, newSlotAdSpreadViewModel.getLeftPage());

            mSpreads.add(spreadIndex, newSlotAdSpreadViewModel);
            // Every spread from the displaced one onward, and each of its pages, moves up one
            // place. The new spread keeps the index it was built with.
            for (int i = spreadIndex + 1; i < mSpreads.size(); i++) {
                spreadViewModel = mSpreads.get(i);
                spreadViewModel.incrementIndexInIssue();
                for (PageViewModel pageViewModel : spreadViewModel.getPages()) {
                    pageViewModel.incrementIndexInIssue();
                }
            }

            slotAdInfoIndex++;
        }
    }

    /**
     * Asks the ad selector for an ad after each spread but the last, in order, unless the spread's
     * last page forbids ads after it; each flight that holds an ad goes before the next spread.
     * Main thread.
     */
    public void addSlotAds(AdManager adManager) {
        String slotName = getAdSlotName();
        // Nothing is added when the issue has no slot name or the ads library reports that it is
        // not downloading slot ads. A failed check counts as not downloading.
        if (slotName == null || !AdsPrivateApi.isDownloadingSlotAds(adManager)) return;
        List<SlotAdInfo> slotAdInfos = new ArrayList<>();
        // Stopping at i + 1 < size leaves out the last spread, so every ad has a spread after it
        // and the index i + 1 is in range when collected.
        for (int i = 0; i + 1 < mSpreads.size(); i++) {
            if (mSpreads.get(i).noAdsAfter()) continue;
            SlotAdFlight flight = adManager.nextFlightForSlot(slotName);
            // Flights without an ad are dropped. Each kept info targets the spread after i, which
            // is the index the ad spread will be inserted at.
            if (flight.getAd() != null) slotAdInfos.add(new SlotAdInfo(i + 1, flight));
        }
        addSlotInfos(slotAdInfos);
    }

    public String getAdSlotName() {
        return mIssue.getAdSlotName();
    }

    public File getAdsContainerPath() {
        return mIssue.getAdsContainerPath();
    }

    public List<Article> getArticlesForToc() {
        List<Article> articlesForToc = mIssue.getArticlesForToc();
        // A missing table of contents becomes an empty list rather than null.
        return articlesForToc != null ? articlesForToc : new ArrayList<>();
    }

    public String getGuid() {
        return mIssue.getGUID();
    }

    public String getID() {
        return mIssue.getID();
    }

    public Issue getIssue() {
        return mIssue;
    }

    public File getIssueBasePath() {
        return mIssue.getIssueBasePath();
    }

    public PageViewModel getPage(int index) {
        return mPages.get(index);
    }

    public String getProduct() {
        return mIssue.getProduct();
    }

    public String getProductName() {
        return mIssue.getProductName();
    }

    public String getProductTag() {
        return mIssue.getProductTag();
    }

    public Date getPublishDate() {
        return mIssue.getPublishDate();
    }

    public SpreadViewModel getSpread(int index) {
        return mSpreads.get(index);
    }

    public SpreadViewModel[] getSpreads() {
        // Returns a copy, so later slot-ad inserts do not show up in an array already handed out.
        return mSpreads.toArray(new SpreadViewModel[mSpreads.size()]);
    }

    public String getTitle() {
        return mIssue.getTitle();
    }

    public void invalidateSlotAdFlights() {
        for (SpreadViewModel spreadViewModel : mSpreads) {
            if (spreadViewModel.isSlotAdSpread()) {
                spreadViewModel.invalidateSlotAdFlight();
            }
        }
    }

    public int pageCount() {
        return mPages.size();
    }

    public Size sizeOfGridThumbnailInOrientation(Orientation effectiveOrientation) {
        return mIssue.sizeOfGridThumbnailInOrientation(effectiveOrientation);
    }

    public int spreadCount() {
        return mSpreads.size();
    }

    public boolean supportsLandscape() {
        return mIssue.supportsLandscape();
    }

    public boolean supportsPortrait() {
        return mIssue.supportsPortrait();
    }

    @Override
    public String toString() {
        return "IssueViewModel{" +
                "mIssue=" + mIssue +
                ", mSpreads=" + mSpreads +
                ", mPages=" + mPages +
                '}';
    }

    public boolean usesSpreadLayout() {
        return mIssue.usesSpreadLayout();
    }

    /**
     * Unlike the identity match used during construction, this compares pages by GUID and returns
     * null when none matches.
     */
    public PageViewModel getPage(Page page) {
        for (PageViewModel pageViewModel : mPages) {
            if (page.getGuid().equals(pageViewModel.getPage().getGuid())) {
                return pageViewModel;
            }
        }

        return null;
    }
}
