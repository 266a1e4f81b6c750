package items

import com.welbera.dataprovider.models.SportsEvent

/** A day of sports events: its row's id, title and events. */
data class SportsRow(val id: Int, val title: String, val events: List<SportsEvent>)
