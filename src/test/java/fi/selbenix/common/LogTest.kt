/*
 * Checks that Log's verbosity checks follow the level order: VERBOSE enables both debug and
 * verbose output, while WARN enables neither.
 */
package fi.selbenix.common

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LogTest {
    /**
     * Read when the test instance is built and restored after each test, because the level is
     * global.
     */
    private val savedLevel = Log.level

    @After
    fun tearDown() {
        Log.level = savedLevel
    }

    @Test
    fun aMoreVerboseLevelIncludesTheLessVerboseOnes() {
        Log.level = Log.Level.VERBOSE
        assertTrue(Log.isDebug())
        assertTrue(Log.isVerbose())

        Log.level = Log.Level.WARN
        assertFalse(Log.isDebug())
        assertFalse(Log.isVerbose())
    }
}
