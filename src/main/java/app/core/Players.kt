/*
 * Sends a stream URL to another app as a video view intent. One form only opens the stream. The
 * other is started through an activity-result launcher: it asks for a result, passes a title and
 * an optional start position, and targets a named activity or only a package. Failures to start
 * are ignored.
 */
package app.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher

/** The stream in the external player app of that package (any player that takes it when empty). */
fun Context.openInExternalPlayer(url: String, packageName: String?) {
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
    // With no package, the system picks any player that takes the intent.
    if (!packageName.isNullOrEmpty()) intent.setPackage(packageName)
    // Swallows ActivityNotFoundException when no player is installed.
    runCatching { startActivity(intent) }
}

/**
 * Plays the stream in an external player activity, from [position] when [resume], asking it for
 * the position reached when it returns.
 */
fun ActivityResultLauncher<Intent>.startPlayer(
    url: String,
    packageName: String,
    activityName: String,
    position: Long,
    title: String,
    resume: Boolean
) {
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
        .putExtra("title", title)
        .putExtra("return_result", true)
    // Sent as an Int, so the Long position is narrowed with toInt.
    if (resume) intent.putExtra("position", position.toInt())
    if (packageName.isNotEmpty()) {
        // A named activity starts exactly that component; without one, only the package is fixed.
        if (activityName.isNotEmpty()) intent.component = ComponentName(packageName, activityName)
        else intent.setPackage(packageName)
    }
    runCatching { launch(intent) }
}
