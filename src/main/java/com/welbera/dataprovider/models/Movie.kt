/*
 * Room entities for movies, series and watch progress, with result subclasses that add the columns
 * a query selects. Movie builds its own stream URL. MovieStatus holds one row per movie, and
 * SeriesStatus one row per episode together with its series id. WatchStatusData bundles both
 * lists, and SortOrder names the orderings a list can use.
 */
package com.welbera.dataprovider.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "Movie", indices = [Index("categoryId")])
open class Movie(
    @PrimaryKey var streamId: Int = 0,
    var num: Int = 0,
    var name: String? = null,
    var categoryId: Int = 0,
    var streamIcon: String? = null,
    var rating: String? = null,
    /** When the movie was added, in seconds since the epoch. */
    var added: Long = 0,
    var containerExtension: String? = null
) {
    /**
     * An alias of streamId, so movies offer id just as channels do.
     */
    val id: Int
        get() = streamId

    /**
     * Falls back to mp4 when no extension is stored. For example, id 42 with extension mkv gives
     * the server url followed by /movie/ user / password /42.mkv.
     */
    fun streamUrl(user: User, server: Server) =
        "${server.url}/movie/${user.username}/${user.password}/$streamId.${containerExtension ?: "mp4"}"

    /** The movie as something to play. */
    fun toMedia(user: User, server: Server) = PlayerItem(id = streamId, name = name.orEmpty(), url = streamUrl(user, server), logo = streamIcon)
}

/**
 * A movie with its watch status and favourite flag, as MovieRepository's queries select them.
 */
class MovieResult : Movie() {
    /**
     * Nullable, unlike MovieStatus.position, so a query can leave it null.
     */
    var position: Long? = null

    @ColumnInfo(name = "status")
    var watchStatus: String? = null

    @ColumnInfo(name = "is_favorite")
    var isFavorite: Boolean = false
}

@Entity(tableName = "MovieStatus")
data class MovieStatus(
    @PrimaryKey val movieId: Int,
    val position: Long,
    val duration: Long = 0,
    val status: String
)

@Entity(tableName = "Series", indices = [Index("categoryId")])
open class Series(
    @PrimaryKey var seriesId: Int = 0,
    var num: Int = 0,
    var name: String = "",
    var categoryId: Int = 0,
    var cover: String? = null,
    var rating: String? = null,
    /** When the series was last modified, in seconds since the epoch. */
    var lastModified: Long = 0
)

/**
 * Adds only the favourite flag; series carry no watch-status columns here.
 */
class SeriesResult : Series() {
    @ColumnInfo(name = "is_favorite")
    var isFavorite: Boolean = false
}

/**
 * Keyed by episode id, so each episode keeps its own position; seriesId allows all of a series'
 * episodes to be fetched together.
 */
@Entity(tableName = "SeriesStatus")
data class SeriesStatus(
    /** The episode's id. */
    @PrimaryKey val id: Int,
    val seriesId: Int,
    val position: Long,
    val duration: Long = 0,
    val status: String
)

data class WatchStatusData(
    val movies: List<MovieStatus>,
    val series: List<SeriesStatus>
)

/**
 * DEFAULT stands alongside the explicit orders as its own choice.
 */
enum class SortOrder {
    DEFAULT,
    A_TO_Z,
    Z_TO_A,
    DATE_ADDED
}
