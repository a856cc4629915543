package fi.selbenix.common.appconfig.n3k

/**
 * A gradient's start or end point, in unit coordinates of the shape (0..1 on each axis).
 */
data class GradientPoint(
    val x: Double,
    val y: Double
)
