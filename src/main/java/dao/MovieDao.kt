/*
 * Movie and series lookups in which each row carries is_favorite, the count of active favourites
 * of its type and id. The raw queries take SQL built by the caller, and that SQL must return the
 * columns of the result class.
 */
package dao

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.welbera.dataprovider.models.Favorite
import com.welbera.dataprovider.models.Movie
import com.welbera.dataprovider.models.MovieResult
import com.welbera.dataprovider.models.MovieStatus
import com.welbera.dataprovider.models.Series
import com.welbera.dataprovider.models.SeriesResult

@Dao
interface MovieDao {

    /**
     * observedEntities lets the factory invalidate when any of these tables change, because Room
     * cannot see which tables raw SQL reads.
     */
    @RawQuery(observedEntities = [Movie::class, MovieStatus::class, Favorite::class])
    fun queryMovies(query: SupportSQLiteQuery): DataSource.Factory<Int, MovieResult>

    /**
     * The LEFT JOIN keeps movies that have no MovieStatus row, and for those movies position and
     * status come back null.
     */
    @Query("SELECT M.*, MS.position, MS.status, (SELECT COUNT(*) FROM Favorite WHERE reference = M.streamId " +
            "AND type = 'movie' AND removed = 0) AS is_favorite FROM Movie AS M " +
            "LEFT JOIN MovieStatus MS ON M.streamId = MS.movieId WHERE M.streamId = :streamId")
    fun getMovie(streamId: Int): MovieResult

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(movies: List<Movie>)
}

@Dao
interface SeriesDao {

    /**
     * This factory invalidates on changes to Series and Favorite only.
     */
    @RawQuery(observedEntities = [Series::class, Favorite::class])
    fun querySeries(query: SupportSQLiteQuery): DataSource.Factory<Int, SeriesResult>

    @Query("SELECT S.*, (SELECT COUNT(*) FROM Favorite WHERE reference = S.seriesId AND type = 'series' " +
            "AND removed = 0) AS is_favorite FROM Series AS S WHERE S.seriesId = :seriesId")
    fun getSeries(seriesId: Int): SeriesResult

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(series: List<Series>)
}
