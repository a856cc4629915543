/*
 * Groups seven independently typed read-only values; the data class gives equality and
 * destructuring.
 */
package fi.selbenix.common.utils

data class Tuple7<A, B, C, D, E, F, G>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D,
    val fifth: E,
    val sixth: F,
    val seventh: G
)
