/*
 * Checks that EMPTY's child lookups, here at 3 and then 0, return EMPTY itself, and that its
 * iterator yields nothing.
 */
package collect

import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

class EmptySourceTest {
    @Test
    fun anEmptySourceIsEmptyAtEveryDepth() {
        assertSame(EmptySource.EMPTY, EmptySource.EMPTY.child(3).child(0))
        assertFalse(EmptySource.EMPTY.iterator().hasNext())
    }
}
