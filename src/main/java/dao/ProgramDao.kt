/*
 * Queries the programme guide, whose start and end values are epoch milliseconds.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welbera.dataprovider.models.Program

@Dao
interface ProgramDao {

    /** The programme on air now on the channel with this XMLTV id. */
    @Query("SELECT * FROM Program WHERE channel = :streamId AND start <= strftime('%s','now') * 1000 " +
            "AND `end` > strftime('%s','now') * 1000 ORDER BY start LIMIT 1")
    /**
     * strftime('%s','now') gives seconds, so multiplying by 1000 gives milliseconds. A programme
     * matches when start <= now < end, and the one with the earliest start wins.
     */
    fun getCurrentProgram(streamId: String): Program?

    @Query("DELETE FROM Program WHERE `end` < :time")
    fun deleteOlderThan(time: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(programs: List<Program>)

    @Query("SELECT COUNT(*) FROM Program")
    fun getCount(): Int
}
