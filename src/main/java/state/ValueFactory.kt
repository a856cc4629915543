/*
 * Hands out MutableValue holders whose value lives in a volatile field.
 */
package state

/**
 * Makes value holders.
 */
object ValueFactory {
    @JvmStatic
    fun <T> create(initialValue: T): MutableValue<T> = SimpleValue(initialValue)

    private class SimpleValue<T>(@Volatile override var value: T) : MutableValue<T>
}
