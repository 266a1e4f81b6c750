/*
 * Data classes for the detail screens and the player: movie and series info, seasons, episodes,
 * catch-up programmes, reports, messages and sports events. Season and EventCategory implement
 * Menu, so they fit the same menus as categories. Episode, EpisodeInfo and Catchup are
 * Serializable and can be put into a Bundle. Episode holds an EpisodeInfo, which must also be
 * Serializable for that to work, and it is. Time fields differ between types: Catchup uses epoch
 * seconds, SportsEvent uses Date and Message uses a Long.
 */
package com.welbera.dataprovider.models

import java.io.Serializable
import java.util.Date

data class MovieInfo(
    val id: Int = 0,
    val name: String = "",
    val plot: String? = null,
    val backdropPath: String? = null,
    val youtubeTrailer: String? = null,
    val releaseDate: String? = null,
    val rating: String? = null,
    val containerExtension: String? = null,
    var position: Long = 0,
    var duration: Long = 0,
    var watchStatus: String? = null,
    var favorite: Boolean = false
)

data class SeriesInfo(
    val id: Int = 0,
    val name: String = "",
    val plot: String? = null,
    val backdropPath: String? = null,
    val youtubeTrailer: String = "",
    val releaseDate: String? = null,
    val rating: String? = null,
    val seasonCount: Int = 0,
    var favorite: Boolean = false
)

/**
 * seasonNumber defaults to id; for example, Season(3, "Season 3") has seasonNumber 3 unless
 * another value is given.
 */
data class Season(
    override val id: Int,
    override val name: String,
    val seasonNumber: Int = id
) : Menu

data class EpisodeInfo(
    val image: String? = null,
    val plot: String? = null
) : Serializable

/**
 * Positions and status are mutable, so an episode list can be annotated with watch progress in
 * place.
 */
data class Episode(
    val id: Int = 0,
    val title: String = "",
    val season: Int = 0,
    val episodeNum: Int = 0,
    val containerExtension: String? = null,
    val info: EpisodeInfo? = null,
    val added: String? = null,
    var position: Long = 0,
    var duration: Long = 0,
    var watchStatus: String? = null,
    /** The series, for the watch status; the episodes list sets it. */
    var seriesId: Int = 0
) : Serializable

data class Catchup(
    val id: Int = 0,
    val title: String = "",
    val description: String = "",
    /** Start and end, in seconds since the epoch. */
    val start: Long = 0,
    val end: Long = 0
) : Serializable

data class Report(
    val id: Int,
    val type: String,
    val message: String
)

data class Message(
    val id: Int = 0,
    val message: String = "",
    val fromUser: Boolean = false,
    val read: Boolean = false,
    val created: Long = 0
)

data class EventCategory(
    override val id: Int,
    override val name: String
) : Menu

/**
 * channel is mutable and is never derived from channelIds here.
 */
data class SportsEvent(
    val id: Int = 0,
    val title: String = "",
    val description: String? = null,
    val startTime: Date? = null,
    val endTime: Date? = null,
    val channelIds: List<Int> = emptyList(),
    var channel: Channel? = null,
    val poster: String? = null
)
