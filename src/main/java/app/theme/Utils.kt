/*
 * Shared helpers: date and time formatting in the device locale, programme timing checks against
 * the current clock, stream URLs built from the server, user and ids, and small UI and file tasks.
 * Catch-up times are in seconds, since they are multiplied by 1000 before formatting. Programme
 * times are in milliseconds, since they are compared with currentTimeMillis.
 */
package app.theme

import android.util.Log
import java.io.File
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.welbera.dataprovider.models.Catchup
import com.welbera.dataprovider.models.Episode
import com.welbera.dataprovider.models.MovieInfo
import com.welbera.dataprovider.models.Program
import com.welbera.dataprovider.models.Server
import com.welbera.dataprovider.models.User
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {
    fun format(millis: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

    fun formatTime(millis: Long, pattern: String): String = format(millis, pattern)

    /** The catch-up's length, as minutes. */
    fun duration(catchup: Catchup): String = "${(catchup.end - catchup.start) / 60} min"

    /** The channel's recorded stream from the catch-up's start, for its length in minutes. */
    fun catchupUrl(catchup: Catchup, user: User, server: Server, channelId: Int): String? {
        // An empty or reversed span gives no URL.
        if (catchup.end <= catchup.start) return null
        val start = format(catchup.start * 1000, "yyyy-MM-dd:HH-mm")
        return "${server.url}/timeshift/${user.username}/${user.password}/${(catchup.end - catchup.start) / 60}/$start/$channelId.ts"
    }
}

fun log(message: String) {
    Log.d("IPTV", message)
}

/**
 * Same as formatTime: both go through DateUtils.format.
 */
fun formatDate(millis: Long, pattern: String): String = DateUtils.format(millis, pattern)

fun Fragment.showMessage(message: String) {
    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
}

fun formatTime(millis: Long, pattern: String): String = DateUtils.format(millis, pattern)

/** How far the programme has run, 0 to 100. */
fun calculateProgress(program: Program): Int {
    val length = program.end - program.start
    if (length <= 0) return 0
    // For example, a 60-minute programme that started 15 minutes ago gives 25; before its start
    // the value clamps to 0, after its end to 100.
    return ((System.currentTimeMillis() - program.start) * 100 / length).coerceIn(0, 100).toInt()
}

/** A position as h:mm:ss, or m:ss under an hour. */
fun formatProgress(position: Long?): String {
    val seconds = (position ?: 0) / 1000
    // For example, 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05"; null counts as 0 and
    // gives "0:00".
    return if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    else "%d:%02d".format(seconds / 60, seconds % 60)
}

fun formatMovieDate(movie: MovieInfo) = movie.releaseDate.orEmpty()

fun formatEpisodeDate(episode: Episode) = episode.added.orEmpty()

/**
 * The episode's container extension ends the URL, or mp4 when it has none.
 */
fun Episode.buildEpisodeUrl(user: User, server: Server) =
    "${server.url}/series/${user.username}/${user.password}/$id.${containerExtension ?: "mp4"}"

/** Makes sure the file exists, creating it (empty) and its folder when missing. */
fun ensureFile(path: String): File = File(path).apply {
    if (!exists()) {
        // Creates any missing parent folders first, since createNewFile fails without them.
        parentFile?.mkdirs()
        createNewFile()
    }
}

/** A day given as yyyyMMdd, for reading. */
fun formatDate(day: String): String =
    runCatching { SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(SimpleDateFormat("yyyyMMdd", Locale.US).parse(day)!!) }
        .getOrDefault(day)

/** The programmes that overlap the time from [from] to [to]. */
fun filterPrograms(programs: List<Program>, from: Long, to: Long) = programs.filter { it.end > from && it.start < to }

/** Whether the programme is on now. */
fun Program.isLive() = System.currentTimeMillis() in start until end

/** Whether the programme can still be recorded: it has not ended. */
fun Program.canRecord() = end > System.currentTimeMillis()

/** The programme's start and end time. */
fun formatRange(program: Program) = "${formatTime(program.start, "hh:mm a")} - ${formatTime(program.end, "hh:mm a")}"
