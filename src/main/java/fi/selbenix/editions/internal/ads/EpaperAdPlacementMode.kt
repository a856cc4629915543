/*
 * Ad placement modes parsed from text; PREPLACED is the parser's default.
 */
package fi.selbenix.editions.internal.ads

internal enum class EpaperAdPlacementMode {
    PREPLACED,
    DYNAMIC
}
