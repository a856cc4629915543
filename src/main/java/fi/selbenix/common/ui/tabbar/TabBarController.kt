package fi.selbenix.common.ui.tabbar

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.tabs.TabLayout
import fi.selbenix.common.Assertions

class TabBarController(
    private val activity: Activity,
    fragmentManager: FragmentManager?, // the fragment manager to use for managing tabs
    bottomTabBar: BottomNavigationView?, // the bottom tab bar to be controlled; can be null
    topTabBar: TabLayout?, // the top tab bar to be controlled; can be null
    private val containerId: Int, // TabBar's container id
    private val tabs: List<ITab>, // list of tabs to be added
    initialTab: ITab, // tab to be displayed on init
    private val tabSelectionListener: TabSelectionListener?,
    private val showLabels: Boolean
) {

    private var fragmentManager = fragmentManager
    private var pages: List<Fragment>? = null // list of fragments that correspond to the tabs list

    private var bottomTabBar: BottomNavigationView? = null
    private var topTabBar: TabLayout? = null
    var currentTab: ITab? = null
        private set
    private var currentFragment: Fragment? = null

    // region Listeners
    interface TabSelectionListener {
        fun onTabSelected(activity: Activity, tab: ITab)
    }

    private val onItemSelectedListener = NavigationBarView.OnItemSelectedListener { item ->
        val tabId = item.itemId
        selectTab(tabId)
    }

    private val onTopTabBarItemSelectedListener =
        object {
            fun onTabSelected(tab: TabLayout.Tab) {
                // Selecting a top tab always throws, so top tab selection must not be wired to
                // this listener as it stands.
                throw NullPointerException()
            }

            fun onTabUnselected(tab: TabLayout.Tab) {}

            fun onTabReselected(tab: TabLayout.Tab) {
                popCurrentTabToRoot()
            }
        }

    // endregion
    // region Setup

    init {
        Assertions.assertMainThread()
        // A null fragment manager is rejected here; the later null checks cover the state after
        // onDestroyView clears it.
        check(fragmentManager != null)

        this.bottomTabBar = bottomTabBar
        this.topTabBar = topTabBar
        bottomTabBar?.setOnItemSelectedListener(onItemSelectedListener)

        configureTabs(tabs, initialTab)
    }

    private fun configureTabs(tabs: List<ITab>, initialTab: ITab) {
        fragmentManager ?: return

        // Populate the pages property with the *TabFragments* that back the tabs, or
        // create those TabFragments.
        pages = if (fragmentManager!!.fragments.isEmpty()) {
            // There are no pages, create them.
            createTabs(tabs)
        } else {
            // There are existing fragments, reuse them.
            val allFragments =
                fragmentManager!!.fragments // includes pages and possibly other fragments
            // On re-creation the visible fragment is taken to be the first one not hidden, since
            // every tab page except the current one is added hidden.
            if (currentFragment == null) {
                // Find the first fragment that is not hidden, this will be the one that is
                // currently visible before we were restored.
                currentFragment = allFragments.firstOrNull { !it.isHidden }
            }
            // When fragments already exist, pages holds every fragment of the manager, so its
            // indices line up with tabs only if no other fragments were added.
            allFragments
        }

        // If this is a re-created TabBarController, a Tab Fragment is currently being shown.
        // Switch to that tab, but don't pop to the root even if it was re-tapped.
        val currentTabFragment = currentFragment as? TabFragment
        val currentTabId = currentTabFragment?.getTabId()
        if (currentTabId != null) {
            // Throws if the restored TabFragment's tabId matches no tab in the list.
            this.tabs.first { it.id == currentTabId }.let {
                showTab(it, allowPopToRoot = false)
            }
        } else {
            // If there are no Tab Fragments currently shown, display the initial/selected tab
            // as specified by the caller.
            showTab(initialTab)
        }
    }

    private fun createTabs(tabs: List<ITab>): List<Fragment> {
        fragmentManager ?: return emptyList()

        // First create the tab fragments
        val newPages = mutableListOf<TabFragment>()
        for (tab in tabs) {
            val tabFragment = TabFragment.create(tab.fragment(), tab)
            newPages.add(tabFragment)
        }

        // Now manually add all the fragments, in ADD mode (they will be hidden)
        for (page in newPages) {
            // Each page is added and hidden in its own transaction, so none shows until
            // switchToTab shows one.
            fragmentManager!!.beginTransaction().add(containerId, page).hide(page).commit()
        }

        return newPages
    }

    /**
     * After this the controller drops its fragment references, and switching or configuring tabs
     * does nothing.
     */
    fun onDestroyView() {
        currentFragment = null
        fragmentManager = null
        pages = null
    }

    // endregion
    // region Navigation

    private fun popCurrentTabToRoot() {
        // If there is a current fragment (it should always be present) and it is a TabFragment (it should always be),
        // then pop it to root.
        currentFragment?.let { fragment ->
            if (fragment is TabFragment) {
                fragment.popToRoot()
            }
        }
    }

    fun hasTab(tab: ITab) = tabs.contains(tab)

    private fun selectTab(id: Int): Boolean {
        return tabs.firstOrNull { it.id == id }
            ?.let { tab ->
                showTab(tab)
                tabSelectionListener?.onTabSelected(activity, tab)
                true
            } ?: false
    }

    private fun showTab(tab: ITab, allowPopToRoot: Boolean = true) {
        // Forces rebuild of current tab to pop to root
        if (tab == currentTab && allowPopToRoot) {
            popCurrentTabToRoot()
        } else {
            switchToTab(tab)
        }
    }

    fun popAllTabsToRoot() {
        pages?.let {
            for (page in it) {
                if (page is TabFragment) {
                    page.popToRoot()
                }
            }
        }
    }

    fun openFragment(fragment: Fragment) {
        // Throws if no tab is shown or the current fragment is not a TabFragment.
        return (currentFragment as TabFragment).replaceFragment(fragment, true)
    }

    /**
     * Shows the specified tab.
     */
    fun switchToTab(tab: ITab) {
        fragmentManager ?: return

        val oldFragment = currentFragment
        val tabIndex = tabs.indexOf(tab)
        // The page is found by the tab's position in tabs; an unknown tab gives index -1 and the
        // call returns without change.
        val newFragment = pages?.getOrNull(tabIndex) ?: return
        val fragmentTransaction =
            fragmentManager!!.beginTransaction()

        if (oldFragment != null) {
            fragmentTransaction.hide(oldFragment)
        }
        fragmentTransaction.show(newFragment)
        fragmentTransaction.commit()

        currentFragment = newFragment
        currentTab = tab

        (newFragment as? TabVisibility)?.onTabVisibilityChanged(true)
        (oldFragment as? TabVisibility)?.let {
            // When the same tab is shown again, it is not told it became hidden after being told
            // it is visible.
            if (oldFragment != newFragment) {
                it.onTabVisibilityChanged(false)
            }
        }

        updateTabBarIfNeeded(tabIndex)
    }

    fun checkTabBarState() {
        // Resolves to -1 if no tab has been shown yet.
        updateTabBarIfNeeded(resolveSelectedTabIndex())
    }

    private fun resolveSelectedTabIndex() = tabs.indexOf(currentTab)

    private fun updateTabBarIfNeeded(@Suppress("UNUSED_PARAMETER") tabIndex: Int) {
    }

    // endregion
}
