/*
 * Loads a movie and its remote info on the IO dispatcher, exposes each through LiveData, and
 * records watch progress for the loaded movie. updateMovieStatus reads back the value that load
 * posted, so a status is saved only once a movie result has reached the LiveData. Errors in any of
 * the three coroutines go to the injected handler.
 */
package app.movie.player

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.core.SettingsStore
import app.player.BaseViewModel
import app.repository.MovieRepository
import app.repository.RemoteRepository
import app.repository.WatchStatusRepository
import com.welbera.dataprovider.models.Movie
import com.welbera.dataprovider.models.MovieInfo
import com.welbera.dataprovider.models.MovieResult
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MoviePlayerViewModel(
    private val movieRepository: MovieRepository,
    settings: SettingsStore,
    private val remoteRepository: RemoteRepository,
    private val watchStatusRepository: WatchStatusRepository,
    private val handler: CoroutineExceptionHandler
) : BaseViewModel(settings) {

    fun getMovieResult(): LiveData<MovieResult> = movieResultData

    private val movieResultData = MutableLiveData<MovieResult>()

    fun getMovieInfo(): LiveData<MovieInfo> = movieInfoData

    private val movieInfoData = MutableLiveData<MovieInfo>()

    fun load(id: Int) {
        // postValue is used because this coroutine runs off the main thread, and observers see the
        // result only after the main thread applies it.
        viewModelScope.launch(Dispatchers.IO + handler) {
            val movieResult = movieRepository.getMovie(id)
            movieResultData.postValue(movieResult)
        }
    }

    fun loadMovieInfo(movieId: Int) {
        viewModelScope.launch(Dispatchers.IO + handler) {
            val movieInfo = remoteRepository.getMovieInfo(movieId)
            // A null result posts nothing, so observers keep the previous info, if any.
            if (null != movieInfo) {
                movieInfoData.postValue(movieInfo)
            }
        }
    }

    fun updateMovieStatus(position: Long, status: String) {
        viewModelScope.launch(Dispatchers.IO + handler) {
            // Until a value posted by load has reached the main thread, this is null and the
            // status is dropped.
            val movie: Movie? = getMovieResult().value
            if (movie != null) {
                watchStatusRepository.saveMovieStatus(movie.id, position, status)
            }
        }
    }
}
