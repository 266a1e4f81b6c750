package app.repository

import dao.CategoryDao
import com.welbera.dataprovider.models.Category
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

class CategoriesRepository(private val dao: CategoryDao) {

    /**
     * Passing true includes locked categories, and false returns only unlocked ones. The typed
     * variants below follow the same rule.
     */
    fun getCategories(locked: Boolean): Flow<List<Category>> {
        return if (locked)
            dao.getAll()
        else
            dao.getUnlocked()
    }

    fun getLiveCategories(locked: Boolean): Flow<List<Category>> {
        return if (locked) {
            dao.getByType("live")
        } else {
            dao.getUnlockedByType("live")
        }
    }

    fun getMovieCategories(locked: Boolean): Flow<List<Category>> {
        return if (locked) {
            dao.getByType("movie")
        } else {
            dao.getUnlockedByType("movie")
        }
    }

    fun getSeriesCategories(locked: Boolean): Flow<List<Category>> {
        return if (locked) {
            dao.getByType("series")
        } else {
            dao.getUnlockedByType("series")
        }
    }

    /**
     * Saves a copy with the flag flipped; the caller's instance, which a list may show, stays as
     * it was until the list gets the saved one.
     */
    suspend fun toggleLockState(category: Category) = withContext(Dispatchers.IO) {
        dao.update(category.copy(locked = !category.locked))
    }

}
