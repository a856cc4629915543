/*
 * Callback for a tab being shown or hidden, forwarded to child fragments.
 */
package fi.selbenix.common.ui.tabbar

interface TabVisibility {
    fun onTabVisibilityChanged(isVisible: Boolean)
}
