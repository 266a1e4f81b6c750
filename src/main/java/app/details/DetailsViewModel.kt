/*
 * Backs a details screen whose requests pass through two conflated, debounced actors, so a request
 * is handled only if no newer one arrives within 500 ms. The info actor loads movie or series
 * details by id from the remote repository, or passes along an episode, app or theme it is given,
 * and puts the result in itemsData. The trailer actor resolves a stream URL on the IO dispatcher
 * and posts it to statusData. Favorites, reports and watch progress each run as their own
 * coroutine in viewModelScope, and watch updates then call refreshState for subclasses.
 */
package app.details

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.core.SettingsStore
import app.core.SingleEventLiveData
import app.repository.FavoriteRepository
import app.repository.RemoteRepository
import app.repository.WatchStatusRepository
import com.welbera.dataprovider.models.AppItem
import com.welbera.dataprovider.models.AppTheme
import com.welbera.dataprovider.models.Episode
import com.welbera.dataprovider.models.PlayerItem
import com.welbera.dataprovider.models.Report
import com.welbera.dataprovider.models.SortOrder
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class DetailsViewModel(
    private val repository: RemoteRepository,
    private val favoriteRepository: FavoriteRepository,
    private val playerSource: SettingsStore?,
    private val watchStatusRepository: WatchStatusRepository?,
    protected val handler: CoroutineExceptionHandler
) : ViewModel() {
    open val initialIndex = -1
    var selectedKey: String? = null

    val itemsData = SingleEventLiveData<Any>()
    val statusData = SingleEventLiveData<String>()
    val messages = SingleEventLiveData<String>()
    private val pendingEvents = SingleEventLiveData<Any>()
    val sortOrderData = SingleEventLiveData<SortOrder>()

    private var loadJob: Job? = null

    /**
     * Pairs a content type with its payload: an Int id for MOVIE and SERIES, or the Episode,
     * AppItem or AppTheme object itself for the other types.
     */
    data class InfoData(val type: ContentType, val data: Any)

    // Debounced dispatch of detail requests to the matching loader
    private val infoActor = viewModelScope.actor<InfoData>(
        capacity = Channel.CONFLATED,
        context = Dispatchers.Main + handler
    ) {
        /**
         * CONFLATED capacity keeps only the newest unread request, and debounce(500) drops any
         * request followed by another within half a second. A payload that does not match its type
         * throws ClassCastException at the cast.
         */
        consumeAsFlow().debounce(500).collect {
            when (it.type) {
                ContentType.MOVIE -> loadMovieInfo(it.data as Int)
                ContentType.SERIES -> loadSeriesInfo(it.data as Int)
                ContentType.EPISODE -> postEpisode(it.data as Episode)
                ContentType.APP -> postAppItem(it.data as AppItem)
                ContentType.THEME -> postTheme(it.data as AppTheme)
            }
        }
    }

    // Resolves a direct stream URL for a YouTube trailer id
    private val extractionActor = viewModelScope.actor<String>(
        capacity = Channel.CONFLATED,
        context = Dispatchers.Main + handler
    ) {
        consumeAsFlow().debounce(500).collect {
            withContext(Dispatchers.IO) {

                // runCatching catches any extraction failure, so nothing is posted in that case;
                // on success the URL is posted, and it may be null.
                runCatching {
                    val ydl = YoutubeDL.getInstance()
                    val request = YoutubeDLRequest("https://www.youtube.com/watch?v=${it}")
                    request.addOption("-f","best")

                    ydl.getInfo(request)
                }.onSuccess {
                    // postValue is used because this block runs on the IO dispatcher, not the main
                    // thread.
                    statusData.postValue(it?.url)
                }
            }

        }
    }


    private suspend fun loadMovieInfo(movieId: Int) {
        // Assigning value directly works because the info actor runs on Dispatchers.Main.
        itemsData.value = repository.getMovieInfo(movieId)
    }

    private suspend fun loadSeriesInfo(seriesId: Int) {
        itemsData.value = repository.getSeriesInfo(seriesId)
    }

    private fun postEpisode(episode: Episode) {
        itemsData.postValue(episode)
    }

    private fun postAppItem(appItem: AppItem) {
        itemsData.postValue(appItem)
    }

    private fun postTheme(theme: AppTheme) {
        itemsData.postValue(theme)
    }

    fun reset() {

    }

    fun publishInfo(infoData: InfoData) {
        // With a conflated channel, offer returns at once and replaces any request the actor has
        // not yet read.
        infoActor.offer(infoData)
    }

    fun addFavorite(type: String, id: Int) {
        viewModelScope.launch(Dispatchers.Main + handler) {
            favoriteRepository.addFavorite(type, id)
        }
    }

    fun removeFavorite(type: String, id: Int) {
        viewModelScope.launch(Dispatchers.Main + handler) {
            favoriteRepository.removeFavorite(type, id)
        }
    }

    fun sendReport(id: Int, type: String, message: String) {
        // No dispatcher is given here, so the coroutine runs on viewModelScope's default
        // dispatcher.
        viewModelScope.launch(handler) {
            repository.sendReport(Report(id, type, message))
        }
    }

    fun cancelLoadJob() {
        loadJob?.cancel()
    }

    open fun refreshState() {}

    enum class ContentType {
        MOVIE,
        SERIES,
        EPISODE,
        APP,
        THEME
    }

    val playerItems: List<PlayerItem>
        get() {
            // Sets the selected flag on each player item in place, marking the one whose id
            // matches moviePlayer.id. With no settings store, the list is empty.
            return playerSource?.players?.map {
                    item -> item.apply {
                selected = playerSource.moviePlayer.id == id
            }
            } ?: emptyList()
        }

    fun updateMovieStatus(mediaId: Int, position: Long) {
        viewModelScope.launch(Dispatchers.IO + handler) {
            // The threshold is 120000 ms. A position of 150000 ms is saved as "watching", and
            // 90000 ms is saved as "watched".
            val status =
                if (position > TimeUnit.MINUTES.toMillis(2)) "watching" else "watched"
            // When no watch status repository is given, nothing is saved, but refreshState still
            // runs.
            watchStatusRepository?.saveMovieStatus(
                id = mediaId,
                position = position,
                status = status
            )
            // Runs on the IO dispatcher, so overrides must not touch views directly.
            refreshState()
        }
    }

    fun updateSeriesStatus(seriesId: Int, episodeId: Int, position: Long) {
        viewModelScope.launch(Dispatchers.IO + handler) {
            val status =
                if (position > TimeUnit.MINUTES.toMillis(2)) "watching" else "watched"
            watchStatusRepository?.saveSeriesStatus(
                seriesId = seriesId,
                episodeId = episodeId,
                position = position,
                status = status
            )
            refreshState()
        }
    }

    fun requestTrailer(videoId:String){
        extractionActor.offer(videoId)
    }

    /**
     * Closes both actor channels so their consuming loops end along with the ViewModel.
     */
    override fun onCleared() {
        infoActor.close()
        extractionActor.close()
        super.onCleared()
    }
}
