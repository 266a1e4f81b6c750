package app.seasons

/** The season chosen in the seasons menu, for the episodes screen. */
data class SeasonSelected(val seriesId: Int, val season: Int)
