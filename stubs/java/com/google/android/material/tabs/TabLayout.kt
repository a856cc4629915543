// Stand-in for Material Components' TabLayout and its Tab. The code only holds on to the top bar;
// nothing is drawn in it.
package com.google.android.material.tabs

import android.content.Context
import android.widget.HorizontalScrollView

class TabLayout(context: Context) : HorizontalScrollView(context) {
    class Tab
}
