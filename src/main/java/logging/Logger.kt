/*
 * Tagged wrapper over Log.d; a null message is logged as the text "null".
 */
package logging

import android.util.Log

object Logger {
    fun tag(tag: String) = Tag(tag)

    class Tag(private val tag: String) {
        fun d(message: Any?) {
            Log.d(tag, message.toString())
        }
    }
}
