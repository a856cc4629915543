// Stand-in for Material Components' TabLayout and its Tab (a_3), which the tab bar code refers to
// by these obfuscated names. The code only holds on to the top bar; nothing is drawn in it.
package ka

import android.content.Context
import android.widget.HorizontalScrollView

class a_2(context: Context) : HorizontalScrollView(context) {
    class a_3
}
