/*
 * Helpers over stored values: a putValue alias for Entry.store, the fixed player list, and the
 * ORDER BY text for movie and series queries.
 */
package app.theme

import app.storage.Shelf
import com.welbera.dataprovider.models.PlayerItem
import com.welbera.dataprovider.models.SortOrder

fun Shelf.Entry.putValue(value: Any?) = store(value)

/**
 * The players every list starts with: [first] is the app's own player, [second] and [third] the
 * usual external ones; [default] stands for "no player chosen".
 */
object PlayerDefaults {
    // Id 0 is kept for no choice; the listed players use ids 1 to 3.
    fun default() = PlayerItem(id = 0, name = "Default")

    // The default player is the built-in one, id 1.
    fun defaultPlayer() = first()

    fun first() = PlayerItem(id = 1, name = "Built-in Player", player = 1)

    fun second() = PlayerItem(
        id = 2, name = "VLC", packageName = "org.videolan.vlc",
        activityName = "org.videolan.vlc.gui.video.VideoPlayerActivity", player = 2
    )

    fun third() = PlayerItem(
        id = 3, name = "MX Player", packageName = "com.mxtech.videoplayer.ad",
        activityName = "com.mxtech.videoplayer.ad.ActivityScreen", player = 3
    )
}

/**
 * The ORDER BY clause for a sort order, over the movie query's alias M (movie = true) or the series
 * query's alias S.
 */
fun SortOrder.orderClause(movie: Boolean): String {
    val alias = if (movie) "M" else "S"
    return when (this) {
        SortOrder.DEFAULT -> "ORDER BY $alias.num"
        SortOrder.A_TO_Z -> "ORDER BY $alias.name COLLATE NOCASE ASC"
        SortOrder.Z_TO_A -> "ORDER BY $alias.name COLLATE NOCASE DESC"
        // For example, DATE_ADDED gives "ORDER BY M.added DESC" for movies and "ORDER BY
        // S.lastModified DESC" for series; the alias must match the query's table alias.
        SortOrder.DATE_ADDED -> "ORDER BY $alias.${if (movie) "added" else "lastModified"} DESC"
    }
}
