/*
 * Describes one tab: an id, integer title and icon ids, a loaded title and drawable, and its
 * fragment.
 */
package fi.selbenix.common.ui.tabbar

import android.graphics.drawable.Drawable
import androidx.fragment.app.Fragment

interface ITab {
    /**
     * TabBarController selects the tab whose id equals the tapped bottom-bar item's id.
     */
    val id: Int

    val identifierInfo: IdentifierInfo
    val localInfo: LocalInfo

    fun fragment(): Fragment

    data class IdentifierInfo(val titleId: Int, val iconId: Int)

    data class LocalInfo(
        val title: String,
        val icon: Drawable
    )
}
