/*
 * Room entities for live channels and guide programmes. Programmes link to channels through the
 * XMLTV channel id string, not through the numeric stream id. Channel builds its stream URL from
 * the server, the user and its id. ChannelResult adds the favourite flag that a query selects,
 * plus a programme list filled outside Room.
 */
package com.welbera.dataprovider.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "Channel", indices = [Index("categoryId")])
open class Channel(
    /** The channel's stream id. */
    @PrimaryKey var id: Int = 0,
    var number: Int = 0,
    var name: String? = null,
    var logo: String? = null,
    /** The channel's id in the XMLTV guide, which programmes refer to. */
    var channelId: String? = null,
    var categoryId: Int = 0,
    var streamUrl: String? = null
) {
    /**
     * An alias of id, for callers that work with stream ids.
     */
    val streamId: Int
        get() = id

    /**
     * For example, user "u", password "p", id 7 and the default extension give the server url
     * followed by /live/u/p/7.ts; toPlayerItem uses this same URL with ts.
     */
    fun getStreamUrl(user: User, server: Server, extension: String = "ts") =
        "${server.url}/live/${user.username}/${user.password}/$id.$extension"

    /** The channel as something to play. */
    fun toPlayerItem(user: User, server: Server) =
        PlayerItem(id = id, name = name.orEmpty(), url = getStreamUrl(user, server), logo = logo)
}

/**
 * A channel as the screens list it: with its favourite flag and, in the guide, its programmes.
 */
class ChannelResult : Channel() {
    /**
     * Read from the query's is_favorite column; Room maps the integer 0 or 1 to a Boolean.
     */
    @ColumnInfo(name = "is_favorite")
    var isFavorite: Boolean = false

    @Ignore
    var programs: List<Program> = emptyList()
}

/**
 * Indexed on channel, the column through which programmes are matched to channels. EPGViewer
 * compares start and end with System.currentTimeMillis(), so they hold epoch milliseconds.
 */
@Entity(tableName = "Program", indices = [Index("channel")])
data class Program(
    @PrimaryKey val id: Int,
    val title: String,
    val description: String,
    /** The XMLTV channel id. */
    val channel: String?,
    val start: Long,
    val end: Long
)
