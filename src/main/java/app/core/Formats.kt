/*
 * Formats values for the details screens. Years are the first four characters of the release date,
 * ratings are shown with a star, and progress is a whole percentage. Times and dates go through
 * app.theme's formatters, and floats are rounded half up.
 */
package app.core

import com.welbera.dataprovider.models.Episode
import com.welbera.dataprovider.models.MovieInfo
import com.welbera.dataprovider.models.SeriesInfo

/**
 * A date of 2019-05-01 gives 2019, and a missing date gives empty text.
 */
fun movieYear(movie: MovieInfo) = movie.releaseDate.orEmpty().take(4)

/**
 * A missing rating gives empty text, not a bare star.
 */
fun movieRating(movie: MovieInfo) = movie.rating?.let { "★ $it" }.orEmpty()

fun seriesYear(series: SeriesInfo) = series.releaseDate.orEmpty().take(4)

fun seriesRating(series: SeriesInfo) = series.rating?.let { "★ $it" }.orEmpty()

/** How much of the movie was watched, as a percentage. */
fun watchProgress(movie: MovieInfo) = percent(movie.position, movie.duration)

fun episodeProgress(episode: Episode) = percent(episode.position, episode.duration)

/**
 * Whole-number division: position 1,800,000 of 7,200,000 gives "(25%)". With a duration of zero or
 * less the text is empty.
 */
private fun percent(position: Long, duration: Long) = if (duration > 0) "(${position * 100 / duration}%)" else ""

fun now() = System.currentTimeMillis()

/** This time, in milliseconds, in that pattern. */
fun Long.formatDate(pattern: String) = app.theme.formatDate(this, pattern)

/** A playback position, in milliseconds, as h:mm:ss (m:ss under an hour). */
fun Long.formatTime() = app.theme.formatProgress(this)

/** A length of time, in milliseconds, without its sign. */
fun Long.formatDuration() = app.theme.formatProgress(kotlin.math.abs(this))

/** How far the position is into the length, 0 to 100. */
fun progressOf(length: Long, position: Long) = if (length > 0) (position * 100 / length).coerceIn(0, 100).toInt() else 0

/** This number with that many decimals. */
fun Float.roundTo(decimals: Int) = java.math.BigDecimal(toDouble()).setScale(decimals, java.math.RoundingMode.HALF_UP).toFloat()
