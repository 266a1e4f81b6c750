/*
 * Shows series in the shared poster grid, with the cover as the poster and the name as the title;
 * each setter hands its listener to one of PosterAdapter's card hooks.
 */
package app.adapter

import app.adapters.PosterAdapter
import com.welbera.dataprovider.models.SeriesResult

/** The series grid: focus shows a series' details, a click opens its menu. */
class SeriesAdapter : PosterAdapter<SeriesResult>({ it.cover }, { it.name }) {
    private var onShown: (SeriesResult) -> Unit = {}

    // Runs when a series card gains focus.
    fun setOnSelectedListener(listener: (SeriesResult) -> Unit) { onFocus = listener }
    fun setOnShownListener(listener: (SeriesResult) -> Unit) { onShown = listener }
    // Runs when a series card is clicked.
    fun setOnActionListener(listener: (SeriesResult) -> Unit) { onClick = listener }
}
