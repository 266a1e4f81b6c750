/*
 * Reads and writes the Favorite table. In that table, type and reference together identify the
 * favourited item, and removed = 0 marks the active rows.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.welbera.dataprovider.models.Favorite
import com.welbera.dataprovider.models.FavoriteWithData
import kotlinx.coroutines.flow.Flow

/** Favourites as the sync sends them, removed ones included. */
@Dao
interface FavoriteDao {

    /**
     * True when at least one active row matches the type and id.
     */
    @Query("SELECT COUNT(*) > 0 FROM Favorite WHERE type = :type AND reference = :id AND removed = 0")
    fun isFavorite(type: String, id: Int): Boolean

    @Query("SELECT * FROM Favorite")
    fun getAll(): List<Favorite>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(favorites: List<Favorite>)
}

/** Favourites as the screens show them: with the name and image of what they refer to, by rank. */
@Dao
abstract class FavoriteListDao {

    /** Counts the favourites of one type ("live", "movie", "series"). */
    @Query("SELECT COUNT(*) FROM Favorite WHERE type = :reference AND removed = 0")
    abstract fun countByReference(reference: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(favorite: Favorite)

    /**
     * Each join's ON clause tests the type, so at most one of C, M and S matches and COALESCE
     * takes that row's name and image. For example, a favourite of type 'movie' with reference 42
     * reads Movie 42. If the referenced item is missing, name and image are null.
     */
    @Query("SELECT F.type, F.reference AS id, F.rank, COALESCE(C.name, M.name, S.name) AS name, " +
            "COALESCE(C.logo, M.streamIcon, S.cover) AS image FROM Favorite F " +
            "LEFT JOIN Channel C ON F.type = 'live' AND C.id = F.reference " +
            "LEFT JOIN Movie M ON F.type = 'movie' AND M.streamId = F.reference " +
            "LEFT JOIN Series S ON F.type = 'series' AND S.seriesId = F.reference " +
            "WHERE F.removed = 0 ORDER BY F.rank")
    abstract fun getAll(): Flow<List<FavoriteWithData>>

    @Query("UPDATE Favorite SET rank = :rank WHERE type = :type AND reference = :id")
    abstract fun updateRank(type: String, id: Int, rank: Int)

    /** Stores the list's order as the favourites' ranks, starting at 1. */
    @Transaction
    open fun updateAll(list: List<FavoriteWithData>) {
        // @Transaction applies all the updates together. A three-item list gets ranks 1, 2 and 3.
        list.forEachIndexed { index, favorite -> updateRank(favorite.type, favorite.id, index + 1) }
    }
}
