/*
 * Reads and writes the status rows of movies and of series episodes, one row per item.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welbera.dataprovider.models.MovieStatus
import com.welbera.dataprovider.models.SeriesStatus

@Dao
interface MovieStatusDao {

    /**
     * Null when the movie has no status row yet.
     */
    @Query("SELECT * FROM MovieStatus WHERE movieId = :movieId")
    fun findById(movieId: Int): MovieStatus?

    @Query("SELECT * FROM MovieStatus")
    fun getAll(): List<MovieStatus>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(statuses: List<MovieStatus>)
}

@Dao
interface SeriesStatusDao {

    @Query("SELECT * FROM SeriesStatus WHERE id = :episodeId")
    fun findById(episodeId: Int): SeriesStatus?

    @Query("SELECT * FROM SeriesStatus")
    fun getAll(): List<SeriesStatus>

    /**
     * REPLACE overwrites statuses that already exist, so sending them all again updates them in
     * place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(statuses: List<SeriesStatus>)
}
