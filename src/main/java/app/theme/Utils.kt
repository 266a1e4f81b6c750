package app.theme

import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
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
