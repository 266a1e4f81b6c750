package app.theme

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {
    fun format(millis: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))
}

fun log(message: String) {
    Log.d("IPTV", message)
}
