/*
 * Builds paged movie lists from raw SQL over the Movie table, left-joined with MovieStatus for
 * position and status and given an is_favorite column from the Favorite table. getMovies picks one
 * of three queries by category id, and each query appends the order clause for the chosen
 * SortOrder. getMovie loads a single movie on the IO dispatcher, while the paged queries return a
 * factory without switching dispatchers.
 */
package app.repository

import com.welbera.dataprovider.models.MovieResult
import com.welbera.dataprovider.models.SortOrder
import app.theme.SessionStore
import app.theme.orderClause
import androidx.paging.DataSource
import androidx.sqlite.db.SimpleSQLiteQuery
import kotlinx.coroutines.Dispatchers
import dao.MovieDao
import kotlinx.coroutines.withContext
import app.network.AuthInterceptor

class MovieRepository(
    settings: SessionStore,
    authInterceptor: AuthInterceptor,
    private val movieDao: MovieDao
) : BaseRepository(settings, authInterceptor) {

    private fun queryByCategory(categoryId: Int, order: SortOrder): DataSource.Factory<Int, MovieResult> {
        // is_favorite counts non-removed movie-type favorites whose reference equals the stream
        // id, so it is 0 when there are none and can exceed 1 if such rows repeat.
        val query = "\n            SELECT M.*,MS.position,MS.status,(SELECT COUNT(*) FROM Favorite WHERE reference=M.streamId And type='movie' AND removed=0) AS is_favorite FROM Movie \n        " +
                "AS M LEFT JOIN MovieStatus MS On M.streamId=MS.movieId WHERE categoryId=? ${order.orderClause(true)}\n        "
        // trimIndent drops the blank first and last lines and the shared indentation; the category
        // id is bound as a parameter, while the order clause is part of the text.
        val rawQuery = SimpleSQLiteQuery(query.trimIndent(), arrayOf(categoryId))
        return movieDao.queryMovies(rawQuery)
    }

    private fun queryFavorites(order: SortOrder): DataSource.Factory<Int, MovieResult> {
        // The inner join keeps only movies with a matching non-removed movie favorite, so
        // is_favorite can be the constant 1.
        val query = "\n        SELECT M.*,1 AS is_favorite,MS.position,MS.status FROM Movie AS M INNER JOIN Favorite AS F ON " +
                "M.streamId=F.reference LEFT JOIN MovieStatus MS ON M.streamId=MS.movieId WHERE F.type='movie' AND \n        " +
                "F.removed=0 ${order.orderClause(true)}\n        "
        val rawQuery = SimpleSQLiteQuery(query.trimIndent())
        return movieDao.queryMovies(rawQuery)
    }

    // A positive id selects a category, -1 selects all movies, anything else the favorites
    fun getMovies(categoryId: Int, order: SortOrder): DataSource.Factory<Int, MovieResult> {
        // For example 0 or -2 both fall through to the favorites query.
        return when {
            categoryId > 0 -> queryByCategory(categoryId, order)
            categoryId == -1 -> queryAll(order)
            else -> {
                queryFavorites(order)
            }
        }
    }

    private fun queryAll(order: SortOrder): DataSource.Factory<Int, MovieResult> {
        // Same shape as the category query but without the WHERE filter, so no arguments are
        // bound.
        val query = "\n        " +
                "SELECT M.*,MS.position,MS.status,(SELECT COUNT(*) FROM Favorite WHERE reference=M.streamId And type='movie' AND removed=0) AS is_favorite FROM Movie \n        " +
                "AS M LEFT JOIN MovieStatus MS On M.streamId=MS.movieId ${order.orderClause(true)}\n        "
        val rawQuery = SimpleSQLiteQuery(query.trimIndent())
        return movieDao.queryMovies(rawQuery)
    }

    suspend fun getMovie(streamId: Int) = withContext(Dispatchers.IO) {
        movieDao.getMovie(streamId)
    }
}
