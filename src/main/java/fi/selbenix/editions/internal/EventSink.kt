/*
 * Forwards each event to the listener only when its name equals the id of some AnalyticsEventId
 * entry, stringifying its attributes.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.internal.event.EventWriter

internal class EventSink(private val analyticsListener: AnalyticsListener) : EventWriter {
    override fun write(event: Event) {
        val id = AnalyticsEventId.entries.firstOrNull { it.id == event.name } ?: return
        // A null attribute map becomes an empty map, and each value goes through toString, so 3
        // becomes "3".
        val attributes = event.attributes?.mapValues { it.value.toString() } ?: emptyMap()
        analyticsListener.onAnalyticsEvent(AnalyticsEvent(id, attributes, event.activity))
    }
}
