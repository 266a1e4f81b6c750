/*
 * Writes messages and values' text to the debug log under one tag.
 */
package app.debug

import android.util.Log

object DebugLog {
    fun print(message: String) {
        Log.d("DebugLog", message)
    }

    fun dump(value: Any?) {
        Log.d("DebugLog", value.toString())
    }
}
