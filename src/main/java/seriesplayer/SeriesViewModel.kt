/*
 * Tracks an episode list and an index for the series player. It saves the playing episode's
 * position through the watch-status repository in viewModelScope, with errors going to the
 * injected handler.
 */
package seriesplayer

import androidx.lifecycle.viewModelScope
import app.core.SettingsStore
import app.player.BaseViewModel
import app.repository.WatchStatusRepository
import com.welbera.dataprovider.models.Episode
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/** The series player's state: the episodes, the one playing, and its saved progress. */
class SeriesViewModel(
    settings: SettingsStore,
    private val watchStatusRepository: WatchStatusRepository,
    private val handler: CoroutineExceptionHandler
) : BaseViewModel(settings) {
    var episodes: List<Episode> = emptyList()
    var episodeIndex = 0
    /**
     * Null when the index falls outside the list, which includes an empty list.
     */
    val currentEpisode: Episode? get() = episodes.getOrNull(episodeIndex)
    /**
     * With 3 episodes, index 1 gives true and index 2 gives false.
     */
    val hasNextEpisode: Boolean get() = episodeIndex + 1 < episodes.size

    /** Saves where the playing episode is, and whether it is being watched or was watched. */
    fun saveProgress(position: Long, status: String) {
        // The episode is taken before launching, so a later index change does not alter which one
        // is saved. With no current episode, nothing is saved.
        val episode = currentEpisode ?: return
        viewModelScope.launch(handler) {
            watchStatusRepository.saveSeriesStatus(episode.seriesId, episode.id, position, status)
        }
    }
}
