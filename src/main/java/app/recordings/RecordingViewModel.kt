/*
 * Exposes the recordings as a paged list. When one is selected, a coroutine looks up its programme
 * and channel and publishes the pair through nowPlaying. Deleting goes through the repository.
 * Stopping an active recording is sent as an intent to the recording service with the recording's
 * id and a delete flag.
 */
package app.recordings

import android.app.Application
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.LivePagedListBuilder
import app.repository.ChannelRepository
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.Program
import com.welbera.recording.RecordingRepository
import com.welbera.recording.RecordingService
import com.welbera.recording.db.Recording
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/** The recordings, newest first, and the channel and programme of the one selected. */
class RecordingViewModel(
    private val app: Application,
    private val repository: RecordingRepository,
    private val channelRepository: ChannelRepository,
    private val handler: CoroutineExceptionHandler
) : ViewModel() {
    /**
     * Pages of 30 are loaded from the repository's data source as the list scrolls.
     */
    val recordings = LivePagedListBuilder(repository.all(), 30).build()
    private val playing = MutableLiveData<Pair<Channel?, Program?>>()
    val nowPlaying: LiveData<Pair<Channel?, Program?>> get() = playing

    /** A recording is its programme's id, of the channel whose stream id ends its URL. */
    fun selectRecording(recording: Recording) {
        viewModelScope.launch(handler) {
            val program = channelRepository.programWithId(recording.id)
            // A URL ending in /123.ts gives "123" and so stream id 123; a name that is not a
            // number gives null and no channel.
            val streamId = recording.url.substringAfterLast('/').substringBefore('.').toIntOrNull()
            // A failing channel lookup is caught here, so the programme is still published, with a
            // null channel.
            val channel = streamId?.let { runCatching { channelRepository.channelWithId(it) }.getOrNull() }
            playing.value = channel to program
        }
    }

    fun deleteRecording(recording: Recording) {
        viewModelScope.launch(handler) { repository.delete(recording) }
    }

    /** Stops it through the recording service, deleting it or keeping what was recorded. */
    fun stopRecording(recording: Recording, delete: Boolean) {
        app.startService(Intent(app, RecordingService::class.java).setAction(RecordingService.ACTION_STOP)
            .putExtra("id", recording.id).putExtra("delete", delete))
    }
}
