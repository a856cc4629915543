// Stand-in for Material Components' NavigationBarView (and its OnItemSelectedListener). The served
// material 1.4.0 AAR and its AAR closure do not compile with Debian's aapt v1 (1.5.0+ is not on
// Maven Central), so this is a plain row of items, each one a menu item that reports a tap to the
// listener.
package com.google.android.material.navigation

import android.annotation.SuppressLint
import android.content.Context
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder

@SuppressLint("RestrictedApi")
open class NavigationBarView(context: Context) : LinearLayout(context) {
    /** Told of each tap on an item, also on the one already selected; true selects the item. */
    fun interface OnItemSelectedListener {
        fun onNavigationItemSelected(item: MenuItem): Boolean
    }

    val menu: Menu = MenuBuilder(context)
    /**
     * Read-only here; the Material class also lets code set the selected item.
     */
    var selectedItemId: Int = 0
        private set
    private var onItemSelectedListener: OnItemSelectedListener? = null

    fun setOnItemSelectedListener(listener: OnItemSelectedListener?) {
        onItemSelectedListener = listener
    }

    /** Adds an item with a view of its own that selects it when tapped. */
    fun addItem(itemId: Int, title: CharSequence): MenuItem {
        val item = menu.add(Menu.NONE, itemId, menu.size(), title)
        addView(TextView(context).apply {
            id = itemId
            text = title
            setOnClickListener { selectItem(item) }
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        return item
    }

    private fun selectItem(item: MenuItem) {
        if (onItemSelectedListener?.onNavigationItemSelected(item) != false) {
            selectedItemId = item.itemId
        }
    }
}
