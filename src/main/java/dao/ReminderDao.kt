/*
 * Stores programme reminders and finds the ones still to schedule by comparing their
 * epoch-millisecond timestamps with SQLite's current time.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welbera.dataprovider.models.Reminder

@Dao
interface ReminderDao {

    /** Removes the reminders whose programme has ended. */
    @Query("DELETE FROM Reminder WHERE endTimestamp < strftime('%s','now') * 1000")
    fun deleteExpired()

    /** The reminders whose programme has not started yet, soonest first. */
    @Query("SELECT * FROM Reminder WHERE startTimestamp > strftime('%s','now') * 1000 ORDER BY startTimestamp")
    fun getSchedulables(): List<Reminder>

    /**
     * Returns the inserted row id. REPLACE overwrites a reminder that has the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(reminder: Reminder): Long
}
