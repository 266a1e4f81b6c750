package app.theme

import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.welbera.dataprovider.models.Program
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

fun formatDate(millis: Long, pattern: String): String = DateUtils.format(millis, pattern)

fun Fragment.showMessage(message: String) {
    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
}

fun formatTime(millis: Long, pattern: String): String = DateUtils.format(millis, pattern)

/** How far the programme has run, 0 to 100. */
fun calculateProgress(program: Program): Int {
    val length = program.end - program.start
    if (length <= 0) return 0
    return ((System.currentTimeMillis() - program.start) * 100 / length).coerceIn(0, 100).toInt()
}
