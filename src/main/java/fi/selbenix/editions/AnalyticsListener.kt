/*
 * Receives every AnalyticsEvent through its single onAnalyticsEvent callback.
 */
package fi.selbenix.editions

interface AnalyticsListener {
    fun onAnalyticsEvent(event: AnalyticsEvent)
}
