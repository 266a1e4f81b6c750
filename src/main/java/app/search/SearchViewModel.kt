/*
 * Runs searches as paged lists over the local data. It loads the chosen result's channel, movie or
 * series into one-shot event holders through the base class's load helper. The favorite,
 * watch-status and remote repositories and the settings are only passed up to BaseViewModel.
 */
package app.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import app.base.BaseViewModel
import app.core.SettingsStore
import app.core.SingleEventLiveData
import app.repository.ChannelRepository
import app.repository.FavoriteRepository
import app.repository.MovieRepository
import app.repository.RemoteRepository
import app.repository.SearchRepository
import app.repository.SeriesRepository
import app.repository.WatchStatusRepository
import com.welbera.dataprovider.models.ChannelResult
import com.welbera.dataprovider.models.MovieResult
import com.welbera.dataprovider.models.SearchResult
import com.welbera.dataprovider.models.SeriesResult
import kotlinx.coroutines.CoroutineExceptionHandler

/** Search over the local database, and the channel, movie or series chosen from the results. */
class SearchViewModel(
    private val searchRepository: SearchRepository,
    private val channelRepository: ChannelRepository,
    private val movieRepository: MovieRepository,
    private val seriesRepository: SeriesRepository,
    remoteRepository: RemoteRepository,
    favoriteRepository: FavoriteRepository,
    watchStatusRepository: WatchStatusRepository,
    settings: SettingsStore,
    handler: CoroutineExceptionHandler
) : BaseViewModel(remoteRepository, favoriteRepository, handler, watchStatusRepository, settings) {
    /** Replaced on every search. */
    var searchResults: LiveData<PagedList<SearchResult>> = MutableLiveData()
        /**
         * The property is swapped rather than updated, so a screen must observe the new value
         * after each call to search.
         */
        private set
    val channel = SingleEventLiveData<ChannelResult>()
    val movie = SingleEventLiveData<MovieResult>()
    val series = SingleEventLiveData<SeriesResult>()

    fun search(text: String) {
        // Each call builds a fresh list from the search text, loaded in pages of 50.
        searchResults = LivePagedListBuilder(searchRepository.search(text), 50).build()
    }

    /**
     * Each loader hands its event holder and a suspending lookup to load; for example,
     * loadMovie(7) looks up movie 7.
     */
    fun loadChannel(id: Int) = load(channel) { channelRepository.channelWithId(id) }

    fun loadMovie(id: Int) = load(movie) { movieRepository.getMovie(id) }

    fun loadSeries(id: Int) = load(series) { seriesRepository.getSeries(id) }

    fun clearMovieDetails() = movie.clearValue()

    fun clearSeriesDetails() = series.clearValue()
}
