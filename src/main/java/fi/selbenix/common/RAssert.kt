/*
 * Assertions that either throw AssertionError when hardAssertionsEnabled is set, or log the
 * failure with a stack trace and carry on.
 */
package fi.selbenix.common

object RAssert {

    var hardAssertionsEnabled = false

    /**
     * The block runs only on the soft path, after logging, so it can recover; with hard assertions
     * on it never runs.
     */
    inline fun assert(condition: Boolean, block: () -> Unit) {
        if (condition) return

        if (hardAssertionsEnabled) {
            throw AssertionError("Assertion failure!")
        }

        Log.error { "Assertion failure!" }
        DebugUtils.printStackTrace(2)

        block.invoke()
    }

    inline fun fail(block: () -> Unit) {
        if (hardAssertionsEnabled) {
            throw AssertionError("Assertion failure!")
        }

        Log.error { "Assertion failure!" }
        DebugUtils.printStackTrace(2)

        block.invoke()
    }

    fun assert(condition: Boolean) {
        if (condition) return

        if (hardAssertionsEnabled) {
            throw AssertionError("Assertion failure!")
        }

        Log.error { "Assertion failure!" }
        DebugUtils.printStackTrace(2)
    }
}
