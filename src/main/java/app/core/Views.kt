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

/** Runs [onGranted] when the answer to the permission request of that code grants all that it asked. */
fun onPermissionsResult(requestCode: Int, grantResults: IntArray, onGranted: () -> Unit) {
    if (grantResults.isNotEmpty() && grantResults.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED }) onGranted()
}
