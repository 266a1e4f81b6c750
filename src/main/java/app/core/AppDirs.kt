/*
 * Shared locations: a Recordings folder on external storage, a themes folder in app-private
 * storage, and a fixed key string.
 */
package app.core

import android.content.Context
import android.os.Environment
import java.io.File

object AppDirs {
    val key = "1234567890123456"

    val recordingsPath = "${Environment.getExternalStorageDirectory().path}/Recordings/"

    fun getThemesDir(context: Context) = File(context.filesDir, "themes")
}
