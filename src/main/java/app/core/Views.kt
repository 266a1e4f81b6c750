package app.core

import android.view.LayoutInflater
import android.view.View

val View.layoutInflator: LayoutInflater
    get() = LayoutInflater.from(context)

fun View.isDescendantOf(ancestor: View): Boolean {
    var parent = parent
    while (parent is View) {
        if (parent === ancestor) return true
        parent = (parent as View).parent
    }
    return false
}
