/*
 * Wraps one spread and owns one page view model per page, mapping the spread's pages back to those
 * view models by identity. A second constructor builds a one-page spread around a slot ad. The
 * spread's index in the issue is tracked here separately, so the issue view model can shift it
 * when ads are inserted before it.
 */
package fi.selbenix.maggio.reader.model.view;

import android.graphics.Rect;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.util.ArrayList;
import java.util.List;

public class SpreadViewModel {
    private final Spread mSpread;
    private final List<PageViewModel> mPageViewModels;
    private final SlotAdInfo mSlotAdInfo;
    private int mIndexInIssue;

    /**
     * indexInIssue is the spread's position and insertIndex the page position that the single ad
     * page takes. The new page also becomes the spread's left page, and the forced orientation is
     * set to INVALID.
     */
    public SpreadViewModel(SlotAdInfo slotAdInfo, int indexInIssue, int insertIndex,
                           IssueViewModel issueViewModel) {
        mPageViewModels = new ArrayList<>();
        PageViewModel slotAdPage = new PageViewModel(slotAdInfo, insertIndex, this, issueViewModel);
        mPageViewModels.add(slotAdPage);

        mSpread = new Spread();
        mSpread.setIndexInIssue(indexInIssue);
        mSpread.setForcedPageOrientation(Orientation.INVALID);
        mSpread.setLeftPage(slotAdPage.getPage());
        mSpread.setIssue(issueViewModel.getIssue());

        mSlotAdInfo = slotAdInfo;
        mIndexInIssue = indexInIssue;
    }

    public SpreadViewModel(Spread spread, IssueViewModel issueViewModel) {
        mSpread = spread;
        // Each page view model keeps a reference to this spread, handed over before the
        // constructor finishes.
        mPageViewModels = createPageViewModels(spread.getPages(), issueViewModel);
        mSlotAdInfo = null;
        mIndexInIssue = spread.getIndexInIssue();
    }

    private List<PageViewModel> createPageViewModels(List<Page> pages, IssueViewModel issueViewModel) {
        List<PageViewModel> pageViewModels = new ArrayList<>();

        for (Page page : pages) {
            pageViewModels.add(new PageViewModel(page, this, issueViewModel));
        }

        return pageViewModels;
    }

    public Rect frameForPage(
            PageViewModel pageViewModel,
            Size spreadGridSize,
            Orientation effectiveOrientation,
            boolean scaleToFillWidthIfNarrow,
            boolean scaleToFillHeightIfNarrow,
            boolean scaleToFillWidthIfWide,
            boolean scaleToFillHeightIfWide) {
        // Delegates layout to the wrapped spread, passing the view model's underlying page.
        return mSpread.frameForPage(
            pageViewModel.getPage(),
            spreadGridSize,
            effectiveOrientation,
            scaleToFillWidthIfNarrow,
            scaleToFillHeightIfNarrow,
            scaleToFillWidthIfWide,
            scaleToFillHeightIfWide);
    }

    /**
     * The first, last, left and right getters ask the spread for its page and map it back. Each
     * gives null when the spread has no such page or no view model here holds it.
     */
    public PageViewModel getFirstPage() {
        return getPageViewModelForPage(mSpread.getFirstPage());
    }

    public Orientation getForcedPageOrientation() {
        return mSpread.getForcedPageOrientation();
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public PageViewModel getLastPage() {
        return getPageViewModelForPage(mSpread.getLastPage());
    }

    public PageViewModel getLeftPage() {
        return getPageViewModelForPage(mSpread.getLeftPage());
    }

    public int getPageCount() {
        return mSpread.getPageCount();
    }

    public PageViewModel getPageViewModelForPage(Page page) {
        if (page == null) return null;

        for(PageViewModel pageViewModel : mPageViewModels) {
            // Matches by reference, not by GUID, so only the exact Page objects this spread was
            // built from are found.
            if (pageViewModel.getPage() == page) {
                return pageViewModel;
            }
        }

        return null;
    }

    public List<PageViewModel> getPages() {
        // Returns the live list, not a copy.
        return mPageViewModels;
    }

    public PageViewModel getRightPage() {
        return getPageViewModelForPage(mSpread.getRightPage());
    }

    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        return mSpread.getShouldUseLandscapeLayoutForThumbnails();
    }

    public Spread getSpread() {
        return mSpread;
    }

    public boolean hasForcedPageOrientation() {
        return mSpread.hasForcedPageOrientation();
    }

    public void incrementIndexInIssue() {
        ++mIndexInIssue;
    }

    public void invalidateSlotAdFlight() {
        // Regular spreads have no flight to invalidate.
        if (mSlotAdInfo == null) {
            return;
        }

        AdsPrivateApi.invalidateSlotAdFlight(mSlotAdInfo.getSlotAdFlight());
    }

    public boolean isSlotAdSpread() {
        return mSlotAdInfo != null;
    }

    public boolean noAdsAfter() {
        // Decided by the spread's last page only.
        return getLastPage().getPage().isNoAdsAfter();
    }

    @Override
    public String toString() {
        return "SpreadViewModel{" +
                "mSpread=" + mSpread +
                ", mPageViewModels=" + mPageViewModels +
                ", mSlotAdInfo=" + mSlotAdInfo +
                ", mIndexInIssue=" + mIndexInIssue +
                '}';
    }

}
