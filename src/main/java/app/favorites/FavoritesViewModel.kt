/*
 * Keeps the user's favourites as live data fed from the repository's flow, and saves their order.
 * It fetches a chosen channel, movie or series into the matching live data for the screen to play.
 * loadFavorites must run before favoritesData has a value, and each call replaces the previous
 * collection.
 */
package app.favorites

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.base.BaseViewModel
import app.core.SettingsStore
import app.core.SingleEventLiveData
import app.repository.ChannelRepository
import app.repository.FavoriteRepository
import app.repository.MovieRepository
import app.repository.RemoteRepository
import app.repository.SeriesRepository
import app.repository.WatchStatusRepository
import com.welbera.dataprovider.models.ChannelResult
import com.welbera.dataprovider.models.FavoriteWithData
import com.welbera.dataprovider.models.MovieResult
import com.welbera.dataprovider.models.SeriesResult
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/** The favourites in their order, the one being moved (-1: none), and what was chosen to play. */
class FavoritesViewModel(
    remoteRepository: RemoteRepository,
    private val favoriteRepository: FavoriteRepository,
    private val channelRepository: ChannelRepository,
    private val movieRepository: MovieRepository,
    private val seriesRepository: SeriesRepository,
    watchStatusRepository: WatchStatusRepository,
    settings: SettingsStore,
    handler: CoroutineExceptionHandler
) : BaseViewModel(remoteRepository, favoriteRepository, handler, watchStatusRepository, settings) {
    val selectedIndex = MutableLiveData(-1)
    private val favorites = MutableLiveData<List<FavoriteWithData>>()
    val favoritesData: LiveData<List<FavoriteWithData>> get() = favorites
    val channelData = SingleEventLiveData<ChannelResult>()
    val movieData = SingleEventLiveData<MovieResult>()
    val seriesData = SingleEventLiveData<SeriesResult>()

    private var loading: Job? = null

    fun loadFavorites() {
        // Cancelling the previous collection keeps a single collector, so repeated calls don't
        // each push the same updates.
        loading?.cancel()
        loading = viewModelScope.launch(handler) {
            // Every value the flow emits replaces the whole list.
            favoriteRepository.getAll().collect { favorites.value = it }
        }
    }

    /** Stores the list's order as the favourites' ranks. */
    fun saveOrder(list: List<FavoriteWithData>) {
        // The list is copied first, so changes the caller makes to it afterwards don't reach the
        // update.
        viewModelScope.launch(handler) { favoriteRepository.updateAll(list.toList()) }
    }

    /**
     * Each selection fetches through the base's load into its own live data, so a channel, movie
     * or series choice reaches only that data's observers.
     */
    fun selectChannel(id: Int) = load(channelData) { channelRepository.channelWithId(id) }

    fun playMovie(id: Int) = load(movieData) { movieRepository.getMovie(id) }

    fun playSeries(id: Int) = load(seriesData) { seriesRepository.getSeries(id) }
}
