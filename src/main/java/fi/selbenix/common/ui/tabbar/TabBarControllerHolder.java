/*
 * Holds one TabBarController, set once at construction, in a type usable as a TabBarCallback.
 */
package fi.selbenix.common.ui.tabbar;

import tabbarview.TabBarView.TabBarCallback;

public final class TabBarControllerHolder implements TabBarCallback
{
    public final TabBarController controller;

    public TabBarControllerHolder(TabBarController controller)
    {
        this.controller = controller;
    }
}
