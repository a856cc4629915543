/*
 * Holds a possibly null value. hasValue is fixed at construction and left out of equality.
 */
package fi.selbenix.common

data class Optional<out T> (val value: T?) {
    val hasValue: Boolean = value != null

    companion object {
        fun <T> empty() = Optional<T>(null)
    }
}
