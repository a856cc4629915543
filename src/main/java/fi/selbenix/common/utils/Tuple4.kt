package fi.selbenix.common.utils

/**
 * Data class, so equals, hashCode and componentN come from all four fields.
 */
data class Tuple4<A, B, C, D>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D
)
