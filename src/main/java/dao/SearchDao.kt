/*
 * Searches the names of channels, movies and series in one query.
 */
package dao

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Query
import com.welbera.dataprovider.models.SearchResult

@Dao
interface SearchDao {

    /** Channels, movies and series whose name matches the LIKE pattern. */
    @Query("SELECT id, name AS title, logo AS image, 'live' AS type FROM Channel WHERE name LIKE :query " +
            "UNION ALL SELECT streamId AS id, name AS title, streamIcon AS image, 'movie' AS type FROM Movie " +
            "WHERE name LIKE :query UNION ALL SELECT seriesId AS id, name AS title, cover AS image, " +
            "'series' AS type FROM Series WHERE name LIKE :query")
    /**
     * The caller supplies the wildcards, for example "%news%". UNION ALL keeps every match, and
     * the type column says which table each row came from.
     */
    fun search(query: String): DataSource.Factory<Int, SearchResult>
}
