/*
 * Checks that resource ids hard-coded in R classes of other packages resolve at runtime to the
 * expected resources. A common string is read by its id. A string is read through both the app's R
 * and the editions R. A layout is inflated and its two buttons are found by id.
 */
package fi.almenex.app

import android.view.LayoutInflater
import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The hand-written R classes hard-code ids; aapt must give the resources those same ids. */
@RunWith(RobolectricTestRunner::class)
class PinnedResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun hardCodedIdsResolveToTheirResources() {
        assertEquals("phone", context.getString(fi.selbenix.common.R.string.richiecommon_device_type))
        // The app's R and the editions R must point at resources with the same text.
        assertEquals(context.getString(R.string.ui_error_generic_issue_open_error),
            context.getString(fi.selbenix.editions.R.string.ui_error_generic_issue_open_error))
        // Inflating with a null parent is enough for findViewById on the returned root.
        val buttons = LayoutInflater.from(context).inflate(fi.selbenix.maggio.R.layout.spread_buttons, null)
        assertNotNull(buttons.findViewById<ImageButton>(fi.selbenix.maggio.R.id.bookmarkButton))
        // A wrong id would give null here, or fail the inflate above.
        assertNotNull(buttons.findViewById<ImageButton>(fi.selbenix.maggio.R.id.shareButton))
    }
}
