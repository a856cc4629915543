/*
 * Pins down mergeCollections and filterActiveScopes from app.util. Merging drops repeated elements
 * and keeps first-seen order, and filtering removes null and the NONE scope.
 */
package app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import scope.Scope

class CollectionUtilsTest {
    @Test
    fun mergesCollectionsAndFiltersActiveScopes() {
        assertEquals(listOf(1, 2, 3), mergeCollections(listOf(1, 2), listOf(2, 3))!!.toList())
        assertEquals(listOf(3), mergeCollections(null, listOf(3)))
        val kept = listOf(1)
        // Merging with an empty second collection returns the first collection itself.
        assertSame(kept, mergeCollections(kept, emptyList()))

        val news = Scope("news")
        assertEquals(listOf(news), filterActiveScopes(listOf(null, Scope.ScopeConstants.NONE, news)).toList())
    }

}
