/*
 * Holds, as compile-time constants, the strings used as analytics event names and as the attribute
 * keys attached to those events. An event and its attributes are matched by these exact texts, so
 * changing a value changes what is written for every use of the constant.
 */
package fi.selbenix.editions.internal.event

internal class MaggioEventKeys {
    companion object {
        /**
         * Event names are readable phrases with spaces, unlike the attribute keys below.
         */
        const val EVENT_DID_OPEN_ISSUE = "Opened issue"
        const val EVENT_DID_START_FILLING_CROSSWORD = "Did start filling crossword"
        const val EVENT_DID_NAVIGATE_TO_PAGE_GRID_VIEW = "Did navigate to page grid view"
        const val EVENT_DID_NAVIGATE_TO_PAGE = "Did navigate to page"
        const val EVENT_DID_OPEN_LINK = "Page did open link"
        const val EVENT_DID_OPEN_TOC_LIST = "Did open TOC list"
        const val EVENT_DID_CLOSE_TOC_LIST = "Did close TOC list"
        const val EVENT_DID_ROTATE_TO_ORIENTATION = "Did rotate to orientation"
        const val EVENT_DID_DESTROY_READING_ACTIVITY = "Did destroy reading activity"

        /**
         * Attribute keys are single CamelCase words; ATTRIBUTE_PAGE_NUMBER and
         * ATTRIBUTE_CONTENT_PAGE_NUMBER are separate keys with separate values.
         */
        const val ATTRIBUTE_ISSUE_GUID = "IssueGuid"
        const val ATTRIBUTE_ISSUE_NAME = "IssueName"
        const val ATTRIBUTE_ISSUE_PAGE_GUID = "IssuePageGuid"
        const val ATTRIBUTE_PAGE_NUMBER = "IssuePageNumber"
        const val ATTRIBUTE_CONTENT_PAGE_NUMBER = "IssueContentPageNumber"
        const val ATTRIBUTE_URL = "URL"
        const val ATTRIBUTE_ORGANIZATION = "Organization"
        const val ATTRIBUTE_PRODUCT = "Product"
        const val ATTRIBUTE_PRODUCT_TAG = "ProductTag"
        const val ATTRIBUTE_PRODUCT_NAME = "ProductName"
        const val ATTRIBUTE_PAGE_ANALYTICS_ID = "PageAnalyticsID"
        const val ATTRIBUTE_PAGE_CATEGORY = "IssuePageCategory"
        const val ATTRIBUTE_PAGE_TITLE = "IssuePageTitle"
        const val ATTRIBUTE_ISSUE_PAGE_COUNT = "IssuePageCount"
        const val ATTRIBUTE_PAGE_VIEW_DURATION = "PageViewDuration"
    }
}
