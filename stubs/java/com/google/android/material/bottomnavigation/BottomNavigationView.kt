// Stand-in for Material Components' BottomNavigationView: a navigation bar (see NavigationBarView)
// placed at the bottom of the screen.
package com.google.android.material.bottomnavigation

import android.content.Context
import com.google.android.material.navigation.NavigationBarView

class BottomNavigationView(context: Context) : NavigationBarView(context)
