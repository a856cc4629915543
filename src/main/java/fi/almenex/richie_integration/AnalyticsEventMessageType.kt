/*
 * Lists the kinds of analytics event, each with a fixed raw integer from 0 to 9.
 */
package fi.almenex.richie_integration

enum class AnalyticsEventMessageType(val raw: Int) {
  ANALYTICS_DID_BEGIN_READING(0),
  ANALYTICS_DID_NAVIGATE_TO_PAGE(1),
  ANALYTICS_DID_NAVIGATE_TO_PAGE_GRID_VIEW(2),
  ANALYTICS_DID_ROTATE_TO_ORIENTATION(3),
  ANALYTICS_DID_OPEN_TOC_LIST(4),
  ANALYTICS_DID_CLOSE_TOC_LIST(5),
  ANALYTICS_DID_OPEN_LINK(6),
  ANALYTICS_DID_END_READING(7),
  ANALYTICS_DID_START_FILLING_CROSSWORD(8),
  ANALYTICS_DID_UNKNOWN(9);

  companion object {
    fun ofRaw(raw: Int): AnalyticsEventMessageType? {
      // Searches all constants in order. For example, ofRaw(3) gives
      // ANALYTICS_DID_ROTATE_TO_ORIENTATION, and any value outside 0 to 9 gives null.
      return values().firstOrNull { it.raw == raw }
    }
  }
}
