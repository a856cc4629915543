/*
 * Declares a read-only boolean value telling observers whether horizontal scrolling is allowed.
 */
package fi.selbenix.ads

import state.ReadableValue

interface HorizontalScrollObserver {
    val allowHorizontalScroll: ReadableValue<Boolean>
}
