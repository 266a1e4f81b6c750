/*
 * Room queries over the Recording table. The list queries return paging factories with the newest
 * start time first.
 */
package com.welbera.recording.db

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RecordingDao {

    @Query("SELECT * FROM Recording ORDER BY startTime DESC")
    fun all(): DataSource.Factory<Int, Recording>

    @Query("SELECT * FROM Recording WHERE status = 'completed' ORDER BY startTime DESC")
    fun getCompleted(): DataSource.Factory<Int, Recording>

    @Query("SELECT * FROM Recording WHERE id = :id")
    fun get(id: Int): Recording

    /**
     * REPLACE overwrites the row that has the same id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(recording: Recording): Long

    @Delete
    fun delete(recording: Recording)

    @Query("UPDATE Recording SET status = :status WHERE id = :id")
    fun updateStatus(id: Int, status: String)

    /**
     * Room expands the array into the IN list, and ids with no row are ignored.
     */
    @Query("UPDATE Recording SET status = :status WHERE id IN (:ids)")
    fun updateStatus(ids: LongArray, status: String)
}
