/*
 * Wraps FavoriteListDao so each favorite read or write runs on the IO dispatcher. Adding ranks the
 * new entry after those already stored for its reference, removing inserts a record flagged
 * removed instead of deleting, and updateAll writes a whole edited list back.
 */
package app.repository

import com.welbera.dataprovider.models.Favorite
import com.welbera.dataprovider.models.FavoriteWithData
import kotlinx.coroutines.Dispatchers
import dao.FavoriteListDao
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

class FavoriteRepository(private val dao: FavoriteListDao) {

    /**
     * The rank is one more than the stored count for this reference, so with two rows already
     * present the new favorite gets rank 3.
     */
    suspend fun addFavorite(reference: String, streamId: Int) = withContext(Dispatchers.IO) {
        val count = dao.countByReference(reference)

        val favorite = Favorite(reference =  reference, streamId = streamId, rank = count + 1)
        dao.insert(favorite)
    }

    /**
     * Only obtaining the Flow runs under Dispatchers.IO; its values arrive later, when the caller
     * collects it.
     */
    suspend fun getAll(): Flow<List<FavoriteWithData>> {
        return withContext(Dispatchers.IO) {
            dao.getAll()
        }
    }

    /**
     * No rank is passed, so the record takes the Favorite constructor's default rank.
     */
    suspend fun removeFavorite(reference: String, streamId: Int) = withContext(Dispatchers.IO) {
        // Stores the favorite flagged as removed
        val favorite = Favorite(reference = reference, streamId = streamId, removed = 1)
        dao.insert(favorite)
    }

    suspend fun updateAll(list: List<FavoriteWithData>) {
        withContext(Dispatchers.IO) {
            dao.updateAll(list)
        }
    }
}
