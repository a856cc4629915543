/*
 * Single sink through which analytics events are written out.
 */
package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event

internal interface EventWriter {
    fun write(event: Event)
}
