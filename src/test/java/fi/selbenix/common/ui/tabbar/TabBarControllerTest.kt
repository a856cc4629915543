/*
 * Drives TabBarController with a real BottomNavigationView inside a Robolectric FragmentActivity.
 * At start the controller is expected to add one TabFragment per tab to the container and show
 * only the initial tab. Clicking a bar item makes that tab's TabFragment visible, with the tab's
 * root fragment in its child fragment manager. openFragment replaces the fragment in the current
 * tab, and clicking the item that is already selected goes back to the root. The listener records
 * the id of each tab that gets selected.
 */
package fi.selbenix.common.ui.tabbar

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TabBarControllerTest {
    /**
     * fragment() always returns the same root instance, so the test can check identity with
     * assertSame.
     */
    private class Tab(override val id: Int, private val root: Fragment) : ITab {
        override val identifierInfo = ITab.IdentifierInfo(0, 0)
        override val localInfo = ITab.LocalInfo("tab $id", ColorDrawable())
        override fun fragment() = root
    }

    /**
     * Fragment transactions and click handling are posted to the main looper, so each step idles
     * it before checking anything.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun switchesTabFragmentsAndPopsToRootOnReTap() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The container needs an id because the controller is given container.id as the place to
        // put its fragments.
        val container = FrameLayout(activity).apply { id = 0x7f0b1001 }
        activity.setContentView(container)
        val bar = BottomNavigationView(activity)
        val home = Tab(1, Fragment())
        val libraryRoot = Fragment()
        val library = Tab(2, libraryRoot)
        bar.addItem(home.id, "Home")
        bar.addItem(library.id, "Library")
        val selected = mutableListOf<Int>()

        val controller = TabBarController(activity, activity.supportFragmentManager, bar, null, container.id,
            listOf(home, library), home,
            object : TabBarController.TabSelectionListener {
                override fun onTabSelected(activity: android.app.Activity, tab: ITab) { selected += tab.id }
            }, showLabels = true)
        idle()
        // The TabFragments are read once, here. Later assertions check the visibility of these
        // same instances, so the controller is expected to keep them rather than replace them.
        val pages = activity.supportFragmentManager.fragments.filterIsInstance<TabFragment>()
        assertEquals(listOf(1, 2), pages.map { it.getTabId() })
        assertTrue(pages[0].isVisible)
        assertFalse(pages[1].isVisible)

        bar.findViewById<android.view.View>(library.id).performClick()
        idle()
        assertSame(library, controller.currentTab)
        assertFalse(pages[0].isVisible)
        assertTrue(pages[1].isVisible)
        assertSame(libraryRoot, pages[1].childFragmentManager.fragments.single())
        assertEquals(library.id, bar.selectedItemId)

        val detail = Fragment()
        controller.openFragment(detail)
        idle()
        assertSame(detail, pages[1].childFragmentManager.fragments.single())

        // Tapping the shown tab again takes it back to its root fragment.
        bar.findViewById<android.view.View>(library.id).performClick()
        idle()
        assertSame(libraryRoot, pages[1].childFragmentManager.fragments.single())
        // Two entries of 2: one from switching to the library tab and one from tapping it again.
        // The home tab passed to the constructor adds no entry.
        assertEquals(listOf(2, 2), selected)
    }
}
