/*
 * Holds the paged movie list for a category and a sort order, and saves a changed sort order to
 * the settings. The fragment has to re-observe after each loadMovies call, because that call swaps
 * in a new LiveData.
 */
package app.movies

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.PagedList
import androidx.paging.toLiveData
import app.base.BaseViewModel
import app.core.SettingsStore
import app.repository.FavoriteRepository
import app.repository.MovieRepository
import app.repository.RemoteRepository
import app.repository.WatchStatusRepository
import com.welbera.dataprovider.models.MovieResult
import com.welbera.dataprovider.models.SortOrder
import kotlinx.coroutines.CoroutineExceptionHandler

class MovieListViewModel(
    private val movieRepository: MovieRepository,
    remoteRepository: RemoteRepository,
    favoriteRepository: FavoriteRepository,
    watchStatusRepository: WatchStatusRepository,
    settings: SettingsStore,
    handler: CoroutineExceptionHandler
): BaseViewModel(remoteRepository, favoriteRepository, handler, watchStatusRepository, settings) {

    private var movies: LiveData<PagedList<MovieResult>> = MutableLiveData()
    /**
     * Starts from the stored order, so a call that passes the same order again does not write to
     * the settings.
     */
    private var sortOrder = settings.movieSortOrder

    fun getMovies() = movies

    fun loadMovies(categoryId: Int, sortOrder: SortOrder) {
        if (sortOrder != this.sortOrder) {
            settings?.movieSortOrder = sortOrder
            this.sortOrder = sortOrder
        }
        // This replaces the field, so observers of the old LiveData never get the new list. Pages
        // hold 50 items, the first load asks for 100, loading starts 100 items before the end, and
        // at most 250 items stay in memory.
        movies = movieRepository.getMovies(categoryId, sortOrder).toLiveData(
            PagedList.Config.Builder()
            .setEnablePlaceholders(true)
            .setPageSize(50)
            .setInitialLoadSizeHint(100)
            .setPrefetchDistance(100)
            .setMaxSize(250)
            .build()
        )
    }

    fun setCategoryId(categoryId: Int) {
    }
}
