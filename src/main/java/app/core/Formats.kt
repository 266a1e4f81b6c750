package app.core

import com.welbera.dataprovider.models.Episode
import com.welbera.dataprovider.models.MovieInfo
import com.welbera.dataprovider.models.SeriesInfo

fun movieYear(movie: MovieInfo) = movie.releaseDate.orEmpty().take(4)

fun movieRating(movie: MovieInfo) = movie.rating?.let { "★ $it" }.orEmpty()

fun seriesYear(series: SeriesInfo) = series.releaseDate.orEmpty().take(4)

fun seriesRating(series: SeriesInfo) = series.rating?.let { "★ $it" }.orEmpty()

/** How much of the movie was watched, as a percentage. */
fun watchProgress(movie: MovieInfo) = percent(movie.position, movie.duration)

fun episodeProgress(episode: Episode) = percent(episode.position, episode.duration)

private fun percent(position: Long, duration: Long) = if (duration > 0) "(${position * 100 / duration}%)" else ""
