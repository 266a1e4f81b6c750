/*
 * Loose helpers shared across screens that hold no state and work from their receiver or arguments
 * alone; ping is the only one that suspends, and it moves its work to the IO dispatcher.
 */
package app.core

import android.view.LayoutInflater
import android.view.View

val View.layoutInflater: LayoutInflater
    get() = LayoutInflater.from(context)

fun View.isDescendantOf(ancestor: View): Boolean {
    // The walk starts at the view's own parent, so a view isn't its own descendant, and it ends at
    // the first parent that isn't a View.
    var parent = parent
    while (parent is View) {
        if (parent === ancestor) return true
        parent = (parent as View).parent
    }
    return false
}

/** The stored setting of that key, else the resource's value. */
fun android.content.Context.setting(key: String, default: Int): String =
    app.storage.Shelf(getSharedPreferences("settings", android.content.Context.MODE_PRIVATE)).entry(key).read(String::class) ?: getString(default)

/** Runs [onGranted] when the answer to the permission request of that code grants all that it asked. */
fun onPermissionsResult(requestCode: Int, grantResults: IntArray, onGranted: () -> Unit) {
    if (grantResults.isNotEmpty() && grantResults.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED }) onGranted()
}

/** The time to reach the host ("name" or "name:port", port 80 by default), in milliseconds; -1.0 when it can't be reached. */
suspend fun ping(host: String): Double = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    val name = host.substringBefore(':')
    // With no colon the port defaults to 80: "box:8080" gives port 8080, while "box" gives 80.
    val port = host.substringAfter(':', "80").toInt()
    runCatching {
        val start = System.nanoTime()
        // The timer also covers the name lookup, since the address is resolved when it is built.
        // Connecting gives up after 5 seconds, and any failure yields -1.0.
        java.net.Socket().use { it.connect(java.net.InetSocketAddress(name, port), 5_000) }
        (System.nanoTime() - start) / 1_000_000.0
    }.getOrDefault(-1.0)
}

/** The event text size for the guide's size setting, in sp. */
fun eventTextSizeFor(size: Int, context: android.content.Context) =
    android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, size.toFloat(), context.resources.displayMetrics)

/** Runs the block only while the fragment is attached. */
fun androidx.fragment.app.Fragment.runWhenAttached(block: () -> Unit) {
    if (isAdded) block()
}
