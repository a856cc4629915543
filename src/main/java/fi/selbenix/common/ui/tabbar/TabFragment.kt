/*
 * Hosts one tab's stack of child fragments. create stores the starting fragment and tab id,
 * onCreateView places that fragment, and replaceFragment pushes further screens. rootId marks the
 * first back-stack entry so that popToRoot can unwind to the start. Back presses and visibility
 * changes are passed down to nested tabs and to the top child.
 */
package fi.selbenix.common.ui.tabbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import fi.selbenix.common.Assertions
import fi.selbenix.common.R
import fi.selbenix.common.R.id as ViewId

class TabFragment : Fragment(), TabVisibility {
    private var fragment: Fragment? = null
    /**
     * Id of the first transaction added to the back stack. commit returns a negative id for
     * transactions not added to it, so those never set this.
     */
    private var rootId: Int? = null
    private var tabId: Int? = null

    fun getTabId() = tabId

    /**
     * Visible nested TabFragments get the press first; then this tab pops its own stack if the tab
     * is visible and the stack is not empty.
     */
    fun onBackPressed(): Boolean {
        val children = childFragmentManager
        if (handleBackPressed(children)) {
            return true
        }
        val numberOfChildFragments = children.backStackEntryCount
        if (userVisibleHint && numberOfChildFragments > 0) {
            children.popBackStackImmediate()
            // Popping the only entry returns to the starting fragment, so the next pushed screen
            // becomes the new root.
            if (numberOfChildFragments == 1) rootId = null
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        tabId = arguments?.getInt("tab")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(
        R.layout.richie_tab_fragment,
        container,
        false
    ).also {
        // Runs on every view creation, so the starting fragment is placed again each time, without
        // a back-stack entry.
        fragment?.let { replaceFragment(it, addToBackStack = false) }
    }

    override fun onDestroy() {
        fragment = null
        super.onDestroy()
    }

    fun replaceFragment(fragment: Fragment, addToBackStack: Boolean) {
        Assertions.assertMainThread()

        val transaction = childFragmentManager.beginTransaction()
            .replace(ViewId.tab_fragment_container, fragment)

        if (addToBackStack) {
            transaction
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
        }

        val transactionId = transaction.commit()
        if (rootId == null && transactionId >= 0) {
            rootId = transactionId
        }
    }

    fun popToRoot() {
        Assertions.assertMainThread()
        rootId?.also {
            childFragmentManager.popBackStack(it, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            rootId = null
        }
    }

    override fun onTabVisibilityChanged(isVisible: Boolean) {
        Assertions.assertMainThread()

        // last() throws when no child is attached yet, and in that case the starting fragment is
        // used.
        val top = try {
            childFragmentManager.fragments.last()
        } catch (e: Exception) {
            fragment
        }
        if (top is TabVisibility) {
            top.onTabVisibilityChanged(isVisible)
        }
        if (isVisible) {
            top?.onResume()
        }
    }

    companion object {
        fun create(fragment: Fragment, tab: ITab) = TabFragment().apply {
            this.fragment = fragment

            arguments = Bundle().apply { putInt("tab", tab.id) }
        }

        fun handleBackPressed(fragmentManager: FragmentManager): Boolean {
            Assertions.assertMainThread()

            // While the library is not visible, the press is reported as unhandled.
            if (!LibraryVisibilityTracker.isLibraryVisible()) {
                return false
            }
            return fragmentManager.fragments
                .filterNotNull()
                .filter { it.isVisible }
                .any {
                    when (it) {
                        is TabFragment -> it.onBackPressed()
                        else -> false
                    }
                }
        }
    }
}
