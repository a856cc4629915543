// Stand-in for Material Components' BottomNavigationView, which the tab bar code refers to by this
// obfuscated name: a navigation bar (see da.a_2) placed at the bottom of the screen.
package o9

import android.content.Context

class a_2(context: Context) : da.a_2(context)
