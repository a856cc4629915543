/*
 * Approximate Double comparison against a tolerance that defaults to the square root of one ulp of
 * 1.0.
 */
package fi.selbenix.common.extensions

import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.math.ulp

fun Double.almostEquals(other: Double): Boolean {
    return (this - other).isAlmostZero()
}

fun Double.isAlmostZero(tolerance: Double = sqrt(1.0.ulp)): Boolean {
    // A zero, negative or NaN tolerance fails here with IllegalStateException.
    if (!(tolerance > 0.0)) error("Check failed.")
    return abs(this) < tolerance
}
