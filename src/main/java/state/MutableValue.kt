package state

/**
 * A value that can be read and replaced.
 */
interface MutableValue<T> : ReadableValue<T> {
    /**
     * Redeclared as var, so holders can also replace the value.
     */
    override var value: T
}
