/*
 * Builds the raw SQL for the series list in one of three shapes, chosen by the category, and hands
 * it to the DAO as a paged data source. A second method loads a single series.
 */
package app.repository

import androidx.paging.DataSource
import androidx.sqlite.db.SimpleSQLiteQuery
import app.theme.orderClause
import com.welbera.dataprovider.models.SeriesResult
import com.welbera.dataprovider.models.SortOrder
import dao.SeriesDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SeriesRepository(private val seriesDao: SeriesDao) {

    // Like MovieRepository: a positive id selects a category, -1 selects all series, anything else
    // the favorites
    fun getSeries(categoryId: Int, order: SortOrder): DataSource.Factory<Int, SeriesResult> {
        // Counts the series' favorite rows that are not removed, so is_favorite is 0 when there
        // are none.
        val isFavorite = "(SELECT COUNT(*) FROM Favorite WHERE reference=S.seriesId AND type='series' AND removed=0)"
        val query = when {
            categoryId > 0 ->
                "SELECT S.*,$isFavorite AS is_favorite FROM Series AS S WHERE categoryId=? ${order.orderClause(false)}"
            categoryId == -1 -> "SELECT S.*,$isFavorite AS is_favorite FROM Series AS S ${order.orderClause(false)}"
            else -> "SELECT S.*,1 AS is_favorite FROM Series AS S INNER JOIN Favorite AS F ON S.seriesId=F.reference " +
                    "WHERE F.type='series' AND F.removed=0 ${order.orderClause(false)}"
        }
        // Only the category query has a placeholder, so only it gets an argument; for example,
        // category 5 binds 5.
        val args: Array<Any> = if (categoryId > 0) arrayOf(categoryId) else emptyArray()
        return seriesDao.querySeries(SimpleSQLiteQuery(query, args))
    }

    /**
     * Moves the lookup onto the IO dispatcher so callers on the main thread can await it.
     */
    suspend fun getSeries(seriesId: Int): SeriesResult = withContext(Dispatchers.IO) {
        seriesDao.getSeries(seriesId)
    }
}
