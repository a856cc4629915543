/*
 * Turns reader callbacks into analytics events and hands them to an EventWriter supplied through
 * configure. The single enum instance holds shared state: the writer, a configured flag and at
 * most one pending page-view event. Every handler logs and returns early until configure has run,
 * so configure must be called first. Events are built by eventWithIssueInfo, which adds product
 * and issue attributes when info is present. With durations enabled, a page view is held with its
 * start time and written only when the next page view arrives, the reading activity is destroyed
 * or logPendingEvents is called.
 */
package fi.selbenix.editions.internal.event;

import android.app.Activity;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.editions.internal.catalog.MaggioIssueByIdProvider;
import fi.selbenix.maggio.reader.AnalyticsListener;

import java.util.Date;

public enum AnalyticsEventWriter implements AnalyticsListener {
    /**
     * The only instance; as an enum it gives one shared listener whose fields every caller sees.
     */
    INSTANCE;

    /**
     * Temporary attribute that holds the start time in milliseconds while a page view is pending;
     * it is removed before the event is written.
     */
    private static final String KEY_START_TIME = "start_time";

    private boolean mPageViewIncludesDuration = false;
    private boolean mConfigured = false;
    private EventWriter mEventWriter;
    private MaggioIssueByIdProvider mIssueProvider;
    /**
     * The page view waiting for its duration, or null when nothing is pending; addPageViewEvent
     * replaces it each time it runs.
     */
    private Event mPendingPageViewEvent;

    private void addPageViewEvent(Event event, Date startTime) {
        // Keeps the event returned by withAttribute, which carries the start as epoch
        // milliseconds; sendPendingPageViewEvent later reads that value back as a Long.
        mPendingPageViewEvent = event.withAttribute(KEY_START_TIME, startTime.getTime());
    }

    private Event eventWithIssueInfo(String name, AnalyticsInfo info) {
        // Overload without an activity; it passes null to the three-argument form.
        return eventWithIssueInfo(name, null, info);
    }

    private void sendPendingPageViewEvent(Date endTime) {
        // Writes only when an event is pending and still carries its start time.
        if (mPendingPageViewEvent != null && mPendingPageViewEvent.getAttributes() != null && mPendingPageViewEvent.getAttributes().containsKey(KEY_START_TIME)) {
            final long startTime = (Long) mPendingPageViewEvent.getAttributes().get(KEY_START_TIME);
            // The duration is in whole seconds and truncated: a start of 10,000 ms and an end of
            // 12,500 ms give 2.
            long duration = (endTime.getTime() - startTime) / 1000;
            // A negative duration is only logged; the event stays pending and is not written.
            if (duration < 0) {
                Log.warn("Invalid duration: " + duration);
            } else {
                // The start time is removed so the temporary key is not written alongside the
                // duration attribute.
                mPendingPageViewEvent.getAttributes().remove(KEY_START_TIME);
                mEventWriter.write(mPendingPageViewEvent.withAttribute(MaggioEventKeys.ATTRIBUTE_PAGE_VIEW_DURATION, duration));
                // Clearing the pending event stops the same page view from being written twice.
                mPendingPageViewEvent = null;
            }
        }
    }

    public void configure(boolean pageViewIncludesDuration, EventWriter eventWriter, MaggioIssueByIdProvider issueProvider) {
        // A repeated call only logs a message; the new settings still replace the old ones.
        if (mConfigured) {
            Log.debug("Already configured.");
        }
        mPageViewIncludesDuration = pageViewIncludesDuration;
        mEventWriter = eventWriter;
        mIssueProvider = issueProvider;
        mConfigured = true;
    }

    /**
     * Flushes the pending page view, if there is one, using the current time as its end.
     */
    public void logPendingEvents() {
        sendPendingPageViewEvent(new Date());
    }

    /**
     * Like the other handlers here, this one checks configuration before writing.
     */
    @Override
    public void onClosedTOC(AnalyticsInfo analyticsInfo, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo(MaggioEventKeys.EVENT_DID_CLOSE_TOC_LIST, analyticsInfo).withAttribute("Orientation", orientation));
    }

    @Override
    public void onDidStartFillingCrossword(AnalyticsInfo analyticsInfo, int pageNumber, int contentPageNumber, String pageTitle, String pageCategory, String pageAnalyticsId, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        // Page numbers arrive zero-based and are written one-based as strings, so page 0 becomes
        // "1".
        final Event event = eventWithIssueInfo(MaggioEventKeys.EVENT_DID_START_FILLING_CROSSWORD, analyticsInfo)
                .withAttribute("Orientation", orientation)
                .withAttribute(MaggioEventKeys.ATTRIBUTE_PAGE_NUMBER, Integer.toString(pageNumber + 1))
                .withAttribute(MaggioEventKeys.ATTRIBUTE_CONTENT_PAGE_NUMBER, Integer.toString(contentPageNumber + 1))
                .withAttribute(MaggioEventKeys.ATTRIBUTE_PAGE_TITLE, pageTitle)
                .withAttribute(MaggioEventKeys.ATTRIBUTE_PAGE_CATEGORY, pageCategory)
                .withAttribute(MaggioEventKeys.ATTRIBUTE_PAGE_ANALYTICS_ID, pageAnalyticsId);
        mEventWriter.write(event);
    }

    @Override
    public void onDidStartReading(AnalyticsInfo analyticsInfo) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        // This handler and onLinkClicked skip the event when info is absent; the other handlers
        // still write it, just without issue attributes.
        if (analyticsInfo == null) {
            Log.debug("AnalyticsInfo is missing.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo(MaggioEventKeys.EVENT_DID_OPEN_ISSUE, analyticsInfo));
    }

    @Override
    public void onIssueReadingActivityDestroy(AnalyticsInfo analyticsInfo) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        // The pending page view is flushed before the destroy event, so the last page's duration
        // is recorded.
        sendPendingPageViewEvent(new Date());
        mEventWriter.write(eventWithIssueInfo(MaggioEventKeys.EVENT_DID_DESTROY_READING_ACTIVITY, analyticsInfo));
    }

    @Override
    public void onLinkClicked(AnalyticsInfo analyticsInfo, String pageGuid, String url) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        if (analyticsInfo == null) {
            Log.debug("AnalyticsInfo is missing.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo(MaggioEventKeys.EVENT_DID_OPEN_LINK, analyticsInfo)
                .withAttribute(MaggioEventKeys.ATTRIBUTE_ISSUE_PAGE_GUID, pageGuid)
                .withAttribute(MaggioEventKeys.ATTRIBUTE_URL, url));
    }

    @Override
    public void onNavigatedToPage(Activity activity, AnalyticsInfo analyticsInfo, int pageNumber,
                                  int contentPageNumber, int pageCount, String pageGuid, String pageTitle,
                                  String pageCategory, String pageAnalyticsId, String gesture, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        Log.verbose("Page number: " + pageNumber);
        final Event event = eventWithIssueInfo(MaggioEventKeys.EVENT_DID_NAVIGATE_TO_PAGE, activity, analyticsInfo)
                .withAttribute("Gesture", gesture)
                .withAttribute("Orientation", orientation)
                .withAttribute(MaggioEventKeys.ATTRIBUTE_PAGE_NUMBER, Integer.toString(pageNumber + 1))
                .withAttribute(MaggioEventKeys.ATTRIBUTE_CONTENT_PAGE_NUMBER, Integer.toString(contentPageNumber + 1))
                .withAttribute(MaggioEventKeys.ATTRIBUTE_ISSUE_PAGE_COUNT, Integer.toString(pageCount))
                .withAttribute(MaggioEventKeys.ATTRIBUTE_ISSUE_PAGE_GUID, pageGuid)
                .withAttribute(MaggioEventKeys.ATTRIBUTE_PAGE_TITLE, pageTitle)
                .withAttribute(MaggioEventKeys.ATTRIBUTE_PAGE_CATEGORY, pageCategory)
                .withAttribute(MaggioEventKeys.ATTRIBUTE_PAGE_ANALYTICS_ID, pageAnalyticsId);
        // With durations on, the previous page view is closed at this moment and this one becomes
        // pending; otherwise the event is written at once.
        if (mPageViewIncludesDuration) {
            sendPendingPageViewEvent(new Date());
            addPageViewEvent(event, new Date());
        } else {
            mEventWriter.write(event);
        }
    }

    @Override
    public void onNavigatedToThumbnailGrid(AnalyticsInfo analyticsInfo, String gesture, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        Log.verbose("");
        mEventWriter.write(eventWithIssueInfo(MaggioEventKeys.EVENT_DID_NAVIGATE_TO_PAGE_GRID_VIEW, analyticsInfo)
                .withAttribute("Gesture", gesture)
                .withAttribute("Orientation", orientation));
    }

    /**
     * Like onClosedTOC, this also checks configuration.
     */
    @Override
    public void onOpenedTOC(AnalyticsInfo analyticsInfo, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo(MaggioEventKeys.EVENT_DID_OPEN_TOC_LIST, analyticsInfo).withAttribute("Orientation", orientation));
    }

    @Override
    public void onRotated(AnalyticsInfo analyticsInfo, String orientation) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo(MaggioEventKeys.EVENT_DID_ROTATE_TO_ORIENTATION, analyticsInfo).withAttribute("Orientation", orientation));
    }

    /**
     * Creates the named event for the activity. When info is not null it adds product name, issue
     * title, product tag and issue ID attributes; with null info the bare event is returned.
     */
    private Event eventWithIssueInfo(String name, Activity activity, AnalyticsInfo analyticsInfo) {
        final Event event = Event.create(name, activity);
        return (analyticsInfo != null) ? event.withAttribute(MaggioEventKeys.ATTRIBUTE_PRODUCT_NAME, analyticsInfo.getProductName()).withAttribute(MaggioEventKeys.ATTRIBUTE_ISSUE_NAME, analyticsInfo.getIssueTitle()).withAttribute(MaggioEventKeys.ATTRIBUTE_PRODUCT_TAG, analyticsInfo.getProductTag()).withAttribute(MaggioEventKeys.ATTRIBUTE_ISSUE_GUID, analyticsInfo.getIssueID()) : event;
    }
}
