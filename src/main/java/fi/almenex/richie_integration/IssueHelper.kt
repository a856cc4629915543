/*
 * Translates each reader analytics event ID into the message type sent to Dart, one branch per ID.
 */
package fi.almenex.richie_integration

import fi.selbenix.editions.AnalyticsEventId

/**
 * Maps the reader's analytics events to the types sent to Dart.
 */
class IssueHelper {
    /**
     * The when is an expression with no else, so every AnalyticsEventId needs a branch; an ID
     * added to the enum stops compilation here until it is mapped.
     */
    fun convertRichieAnalytics(id: AnalyticsEventId): AnalyticsEventMessageType {
        return when (id) {
            // Apart from the destroy case, each ID maps to the type of the same name with the
            // ANALYTICS_ prefix.
            AnalyticsEventId.EVENT_DID_BEGIN_READING -> AnalyticsEventMessageType.ANALYTICS_DID_BEGIN_READING
            AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE -> AnalyticsEventMessageType.ANALYTICS_DID_NAVIGATE_TO_PAGE
            AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE_GRID_VIEW -> AnalyticsEventMessageType.ANALYTICS_DID_NAVIGATE_TO_PAGE_GRID_VIEW
            AnalyticsEventId.EVENT_DID_ROTATE_TO_ORIENTATION -> AnalyticsEventMessageType.ANALYTICS_DID_ROTATE_TO_ORIENTATION
            AnalyticsEventId.EVENT_DID_OPEN_TOC_LIST -> AnalyticsEventMessageType.ANALYTICS_DID_OPEN_TOC_LIST
            AnalyticsEventId.EVENT_DID_CLOSE_TOC_LIST -> AnalyticsEventMessageType.ANALYTICS_DID_CLOSE_TOC_LIST
            AnalyticsEventId.EVENT_DID_OPEN_LINK -> AnalyticsEventMessageType.ANALYTICS_DID_OPEN_LINK
            // The reading activity going away ends the reading session.
            AnalyticsEventId.EVENT_DID_DESTROY_READING_ACTIVITY -> AnalyticsEventMessageType.ANALYTICS_DID_END_READING
            AnalyticsEventId.EVENT_DID_START_FILLING_CROSSWORD -> AnalyticsEventMessageType.ANALYTICS_DID_START_FILLING_CROSSWORD
        }
    }
}
