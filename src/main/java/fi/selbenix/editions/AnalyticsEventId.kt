/*
 * Enumerates the analytics events that can be reported, each constant paired with a readable
 * label.
 */
package fi.selbenix.editions

/**
 * The id string is the label to use, not the constant name, and the two can differ:
 * EVENT_DID_BEGIN_READING carries "Opened issue".
 */
enum class AnalyticsEventId(val id: String) {
    EVENT_DID_BEGIN_READING("Opened issue"),
    EVENT_DID_NAVIGATE_TO_PAGE("Did navigate to page"),
    EVENT_DID_NAVIGATE_TO_PAGE_GRID_VIEW("Did navigate to page grid view"),
    EVENT_DID_ROTATE_TO_ORIENTATION("Did rotate to orientation"),
    EVENT_DID_OPEN_TOC_LIST("Did open TOC list"),
    EVENT_DID_CLOSE_TOC_LIST("Did close TOC list"),
    EVENT_DID_OPEN_LINK("Page did open link"),
    EVENT_DID_DESTROY_READING_ACTIVITY("Did destroy reading activity"),
    EVENT_DID_START_FILLING_CROSSWORD("Did start filling crossword")
}
