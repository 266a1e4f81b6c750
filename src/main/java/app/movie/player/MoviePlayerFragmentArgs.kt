/*
 * Holds the movie player's navigation arguments, a movie id and a resume flag, and rebuilds them
 * from a Bundle.
 */
package app.movie.player

import android.os.Bundle
import androidx.navigation.NavArgs

data class MoviePlayerFragmentArgs(
    val movie: Int = -1,
    val resume : Boolean=true
) : NavArgs {

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): MoviePlayerFragmentArgs {
            bundle.classLoader = MoviePlayerFragmentArgs::class.java.classLoader
            // A missing key keeps the constructor default, so an empty Bundle yields movie -1 and
            // resume true.
            val movie = if (bundle.containsKey("movie")) bundle.getInt("movie") else -1

            val resume = if (bundle.containsKey("resume")) bundle.getBoolean("resume") else true

            return MoviePlayerFragmentArgs(movie,resume)
        }
    }
}
