/*
 * Submit callback for the series report dialog: it sends the message with the series id under
 * "Series" and confirms with a toast.
 */
package app.details

import android.widget.Toast
import com.welbera.dataprovider.models.SeriesResult

class ReportSeriesCallback(
    private val fragment: BaseDetailsFragment,
    private val series: SeriesResult
) : Function1<String, Unit> {
    override fun invoke(message: String) {
        fragment.presenter.sendReport(series.seriesId, "Series", message)
        Toast.makeText(fragment.requireContext(), "Reported successfully", Toast.LENGTH_SHORT).show()
    }
}
