/*
 * Shows movies in the shared poster grid, with the stream icon as the poster. Focus, click and
 * long press each go to the listener set by one of these setters.
 */
package app.adapters

import com.welbera.dataprovider.models.MovieResult

/** The movies grid: focus shows a movie's details, a click opens its menu, holding it the menu with the sort order. */
class MovieAdapter : PosterAdapter<MovieResult>({ it.streamIcon }, { it.name }) {
    // Runs on focus, not on a click.
    fun setOnMovieClickListener(listener: (MovieResult) -> Unit) { onFocus = listener }
    fun setOnMovieDetailsListener(listener: (MovieResult) -> Unit) { onClick = listener }
    // Runs on a long press.
    fun setOnMovieFavoriteListener(listener: (MovieResult) -> Unit) { onLongClick = listener }
    fun setSelectedPosition(position: Int) = selectPosition(position)
}
