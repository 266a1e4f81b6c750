/*
 * Row and query-result types: the Favorite table, favourites joined with their names and images,
 * search hits, and programme reminders.
 */
package com.welbera.dataprovider.models

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * A favourite channel, movie or series. [reference] is the content type ("live", "movie",
 * "series") and [streamId] the content's id; the table stores them as type and reference. A
 * removed favourite stays as a row with removed = 1 until the server has synced it.
 */
@Entity(tableName = "Favorite", primaryKeys = ["type", "reference"])
data class Favorite(
    @ColumnInfo(name = "type") val reference: String,
    @ColumnInfo(name = "reference") val streamId: Int,
    val rank: Int = 0,
    val removed: Int = 0
)

/**
 * rank is the only mutable field, so a loaded list can be renumbered in place.
 */
data class FavoriteWithData(
    val type: String,
    val id: Int,
    var rank: Int,
    val name: String?,
    val image: String?
)

/**
 * type tells callers which kind of content id refers to.
 */
data class SearchResult(
    val id: Int,
    val title: String?,
    val image: String?,
    val type: String
)

/**
 * autoGenerate means an insert with the default id of 0 lets SQLite assign the next id.
 */
@Entity(tableName = "Reminder")
data class Reminder(
    @androidx.room.PrimaryKey(autoGenerate = true) val id: Int = 0,
    val programId: Int,
    val title: String,
    val description: String,
    val channelId: Int,
    val videoUrl: String,
    val startTimestamp: Long,
    val endTimestamp: Long
)
