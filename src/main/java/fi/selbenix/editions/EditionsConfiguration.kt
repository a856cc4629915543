/*
 * Holds reader settings; maxZoomFactor is 1f unless a value is given.
 */
package fi.selbenix.editions

data class EditionsConfiguration(
    val maxZoomFactor: Float = 1f
)
