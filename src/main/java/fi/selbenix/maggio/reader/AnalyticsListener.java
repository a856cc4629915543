/*
 * Callbacks through which the reader reports reading events. Every event carries an AnalyticsInfo
 * naming the issue and product, and most also carry the screen orientation as a string. The two
 * navigation events add a gesture string, and the page events give both a page number and a
 * content page number.
 */
package fi.selbenix.maggio.reader;

import android.app.Activity;

/**
 * Receives the reader's analytics events.
 */
public interface AnalyticsListener {
    /**
     * Identifies the issue that an event is about.
     */
    interface AnalyticsInfo {
        String getIssueID();

        String getIssueTitle();

        String getProductName();

        String getProductTag();
    }

    void onDidStartReading(AnalyticsInfo analyticsInfo);

    void onIssueReadingActivityDestroy(AnalyticsInfo analyticsInfo);

    /**
     * The only event that also receives the Activity, and the only one with the page count and
     * page guid together.
     */
    void onNavigatedToPage(Activity activity, AnalyticsInfo analyticsInfo, int pageNumber,
                           int contentPageNumber, int pageCount, String pageGuid, String pageTitle,
                           String pageCategory, String pageAnalyticsId, String gesture, String orientation);

    void onNavigatedToThumbnailGrid(AnalyticsInfo analyticsInfo, String gesture, String orientation);

    void onOpenedTOC(AnalyticsInfo analyticsInfo, String orientation);

    void onClosedTOC(AnalyticsInfo analyticsInfo, String orientation);

    void onRotated(AnalyticsInfo analyticsInfo, String orientation);

    void onLinkClicked(AnalyticsInfo analyticsInfo, String pageGuid, String url);

    /**
     * Page details as in onNavigatedToPage, but without the page count, page guid or gesture.
     */
    void onDidStartFillingCrossword(AnalyticsInfo analyticsInfo, int pageNumber, int contentPageNumber,
                                    String pageTitle, String pageCategory, String pageAnalyticsId, String orientation);
}
