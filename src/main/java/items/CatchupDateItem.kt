package items

import com.welbera.dataprovider.models.Menu

/** A day of a channel's catch-ups: [id] is the day as yyyyMMdd. */
data class CatchupDateItem(override val id: Int, override val name: String) : Menu
