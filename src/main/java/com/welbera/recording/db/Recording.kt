package com.welbera.recording.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A scheduled, running, completed or canceled recording of [url] into the file at [path].
 * [duration] is in seconds, [startTime] in milliseconds since the epoch.
 */
@Entity(tableName = "Recording")
data class Recording(
    @PrimaryKey val id: Int,
    val title: String,
    val url: String,
    val path: String,
    val duration: Long,
    val startTime: Long,
    val status: String = ""
)
