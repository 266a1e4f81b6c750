/*
 * Submit callback for the movie report dialog: it sends the message with the movie's stream id
 * under "Movies" and confirms with a toast.
 */
package app.details

import android.widget.Toast
import com.welbera.dataprovider.models.MovieResult

class ReportMovieCallback(
    private val fragment: BaseDetailsFragment,
    private val movie: MovieResult
) : Function1<String, Unit> {
    override fun invoke(message: String) {
        fragment.presenter.sendReport(movie.streamId, "Movies", message)
        Toast.makeText(fragment.requireContext(), "Reported successfully", Toast.LENGTH_SHORT).show()
    }
}
