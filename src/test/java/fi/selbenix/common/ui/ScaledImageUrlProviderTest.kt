/*
 * Checks that scaledImageUrl replaces an existing width value and keeps the other query parameters
 * in place, then appends height, dpr from the scale, and the mode in lower case.
 */
package fi.selbenix.common.ui

import fi.selbenix.common.ui.ScaledImageUrlProvider.ScaledImageMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScaledImageUrlProviderTest {
    @Test
    fun replacesTheSizeParametersAndAddsTheScale() {
        val base = "https://images.example.com/cover.jpg?id=7&width=10"

        val url = ScaledImageUrlProvider.scaledImageUrl(base, 100, 200, ScaledImageMode.CROP, scale = 2)

        assertEquals("https://images.example.com/cover.jpg?id=7&width=100&height=200&dpr=2&mode=crop", url)
    }
}
