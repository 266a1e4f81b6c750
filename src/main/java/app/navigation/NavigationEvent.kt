/*
 * Names a navigation and a content fragment class, each with optional arguments, plus a back-stack
 * flag.
 */
package app.navigation

import android.os.Bundle
import androidx.fragment.app.Fragment

data class NavigationEvent(
    val navigationFragment: Pair<Class<out Fragment>, Bundle?>,
    val contentFragment: Pair<Class<out Fragment>, Bundle?>,
    val addToBackStack: Boolean
)
