package state

/**
 * A value that can be read.
 */
interface ReadableValue<T> {
    /**
     * Read-only here; MutableValue widens it to a settable var.
     */
    val value: T
}
