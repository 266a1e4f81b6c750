/*
 * Saves playback positions for movies and episodes on the IO dispatcher. Each write carries over
 * the duration already stored for that id.
 */
package app.repository

import com.welbera.dataprovider.models.MovieStatus
import com.welbera.dataprovider.models.SeriesStatus
import dao.MovieStatusDao
import dao.SeriesStatusDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Where the user stopped in movies and episodes; a stored duration is kept. */
class WatchStatusRepository(
    private val movieStatusDao: MovieStatusDao,
    private val seriesStatusDao: SeriesStatusDao
) {
    suspend fun saveMovieStatus(id: Int, position: Long, status: String) = withContext(Dispatchers.IO) {
        // With no stored row, the duration written is 0.
        val duration = movieStatusDao.findById(id)?.duration ?: 0
        movieStatusDao.insertAll(listOf(MovieStatus(id, position, duration, status)))
    }

    suspend fun saveSeriesStatus(seriesId: Int, episodeId: Int, position: Long, status: String) =
        withContext(Dispatchers.IO) {
            val duration = seriesStatusDao.findById(episodeId)?.duration ?: 0
            // Episodes are looked up by episode id, not series id; the series id is only stored
            // alongside.
            seriesStatusDao.insertAll(listOf(SeriesStatus(episodeId, seriesId, position, duration, status)))
        }
}
