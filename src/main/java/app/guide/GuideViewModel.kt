/*
 * Backs the channel guide screen by paging channels from the channel repository, attaching to each
 * channel its programs from one hour ago to 24 hours ahead, and publishing the pages as LiveData.
 * Page requests pass through a conflated actor and are loaded on the IO dispatcher. Menu actions
 * read the settings store and the shared storage directory. Recording start and stop requests go
 * to RecordingService as intents. Favorites, reports and reminders are forwarded to their
 * repositories in viewModelScope coroutines.
 */
package app.guide

import android.app.Application
import android.content.Intent
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.core.os.bundleOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.paging.PagedList
import app.core.AppDirs
import app.core.SettingsStore
import app.core.scheduleReminder
import app.repository.ChannelRepository
import app.repository.FavoriteRepository
import app.repository.ReminderRepository
import app.repository.RemoteRepository
import app.theme.filterPrograms
import app.theme.formatDate
import app.theme.isLive
import com.welbera.androidiptv.app.IPTVApplication
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.ChannelResult
import com.welbera.dataprovider.models.Program
import com.welbera.dataprovider.models.Report
import com.welbera.recording.RecordingRepository
import com.welbera.recording.RecordingService
import com.welbera.recording.db.Recording
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.paging.setFetchDispatcher
import androidx.paging.setNotifyDispatcher
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * View model of the channel guide: pages channels with their programs and
 * schedules recordings and reminders.
 */
class GuideViewModel(
    app: Application,
    private val settings: SettingsStore,
    private val repository: ChannelRepository,
    private val favoriteRepository: FavoriteRepository,
    private val recordingRepository: RecordingRepository,
    private val reminderRepository: ReminderRepository,
    private val remoteRepository: RemoteRepository
) : AndroidViewModel(app) {

    /**
     * Published through menuState by loadRecording; event is null when the menu was opened without
     * a program, and recording is null when none exists for that program's id.
     */
    data class ChannelMenu(
        val channel: ChannelResult,
        val event: Program?,
        val recording: Recording?
    )

    // Conflated: only the latest requested page is loaded.
    private val pageRequests = viewModelScope.actor<Int>(Dispatchers.Main, kotlinx.coroutines.channels.Channel.CONFLATED) { receiveAsFlow().collectLatest { page -> withContext(Dispatchers.IO) { loadPage(page) } } }

    /**
     * Receives a whole new PagedList for every page request, so observers swap lists rather than
     * receiving updates to one list.
     */
    private val channelResults = MutableLiveData<PagedList<ChannelResult>>()
    val channels: LiveData<PagedList<ChannelResult>>
        get() = channelResults

    private val pendingSelection = MutableLiveData<Any>()

    private val _menuState = MutableLiveData<ChannelMenu>()
    val menuState: LiveData<ChannelMenu>
        get() = _menuState

    @android.annotation.SuppressLint("RestrictedApi")
    private fun loadPage(page: Int) {
        // Loads 45 items at first, which is three pages of 15, and prefetches once the user is
        // within 45 items of the loaded edge; placeholders let the list show its full size before
        // items arrive.
        val pagedConfig = PagedList.Config.Builder()
            .setPageSize(15)
            .setEnablePlaceholders(true)
            .setInitialLoadSizeHint(45)
            .setPrefetchDistance(45)
            .build()
            
        val dataSourceFactory = repository.pagedChannels(page).create()
            .mapByPage {
                // Calls getPrograms once for each channel in a loaded page. The window start and
                // end are read from the clock separately, so the window is only about 25 hours
                // wide.
                it.forEach { result ->
                    val programs = repository.getPrograms(result.channelId)
                    result.programs = filterPrograms(programs, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(60), System.currentTimeMillis() + TimeUnit.HOURS.toMillis(24))
                }
                it
            }
            
        ArchTaskExecutor.getInstance()
        val builder = PagedList.Builder<Int, ChannelResult>(dataSourceFactory, pagedConfig)
        // postValue is used because this runs inside withContext(Dispatchers.IO), off the main
        // thread.
        channelResults.postValue(builder.setFetchDispatcher(Dispatchers.IO).setNotifyDispatcher(Dispatchers.Main).build())
    }

    fun requestPage(page: Int) {
        // On the conflated channel a pending page number is replaced by the newer one, so pages
        // requested in quick succession may never be loaded.
        pageRequests.offer(page)
    }

    fun getGuideTextSize(): Int = settings.guideTextSize.value

    fun getStorageDirectory(): String {
        // A blank custom path, including one made only of spaces, falls back to the app's default
        // recordings directory.
        return if (settings.recordingPath.isNotBlank()) {
            settings.recordingPath
        } else {
            AppDirs.recordingsPath
        }
    }

    fun loadRecording(channel: ChannelResult, event: Program?) {
        // Without a program there is nothing to look up, so the menu state is set at once;
        // otherwise it is set only after the repository lookup by event.id finishes.
        if (event == null) {
            _menuState.value = ChannelMenu(channel, null, null)
        } else {
            viewModelScope.launch {
                val recording = recordingRepository.get(event.id)
                _menuState.value = ChannelMenu(channel, event, recording)
            }
        }
    }

    /**
     * Cancels the program's recording. Only the program id is sent here, with the recording to be
     * deleted; unlike scheduleRecording, no url, path or duration is included.
     */
    fun recordProgram(event: Program) {
        val app = getApplication<IPTVApplication>()
        val intent = Intent(app, RecordingService::class.java)
        intent.action = "com.welbera.recording.ACTION_STOP"
        intent.putExtra("id", event.id)
        intent.putExtra("delete", true)
        app.startService(intent)
    }

    fun addFavorite(type: String, id: Int) {
        viewModelScope.launch {
            favoriteRepository.addFavorite(type, id)
        }
    }

    fun removeFavorite(type: String, id: Int) {
        viewModelScope.launch {
            favoriteRepository.removeFavorite(type, id)
        }
    }

    fun report(channelId: Int, message: String) {
        viewModelScope.launch {
            val report = Report(channelId, "Live", message)
            remoteRepository.sendReport(report)
        }
    }

    fun recordTestClip(channel: ChannelResult) {
        // Throws if no user or server is stored in the settings.
        val user = settings.user!!
        val server = settings.server!!
        val url = channel.getStreamUrl(user, server, "m3u8")
        val dir = File(getStorageDirectory(), "${channel.name}/Test")
        // Stops without any message if the channel name takes the folder outside the storage
        // directory, for example a name containing "..".
        if (!isInsideStorage(dir)) {
            return
        }
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // Clips made on the same day get the same file name, for example Test/25122024.mp4.
        val path = "${dir.path}/${formatDate(System.currentTimeMillis(), "ddMMyyyy")}.mp4"
        val duration = TimeUnit.MINUTES.toMillis(1)
        val app = getApplication<IPTVApplication>()
        val intent = Intent(app, RecordingService::class.java)
        intent.action = "com.welbera.recording.ACTION_SCHEDULE"
        // The id is the current epoch time in seconds, truncated to Int, and the one-minute
        // duration is sent as 60 seconds.
        intent.putExtras(bundleOf("id" to (System.currentTimeMillis() / 1000).toInt(),
            "title" to "Test ${formatDate(System.currentTimeMillis(), "HH:mm")}",
            "url" to url,
            "path" to path,
            "duration" to duration / 1000,
            "start" to System.currentTimeMillis()))
        app.startService(intent)
    }

    fun scheduleRecording(channel: ChannelResult, event: Program) {
        val user = settings.user!!
        val server = settings.server!!
        val url = channel.getStreamUrl(user, server, "m3u8")
        // The folder is built from both the channel name and the program title, and either one can
        // push the resolved path outside the storage directory.
        val dir = File(getStorageDirectory(), channel.name + "/" + event.title )
        if (!isInsideStorage(dir)) {
            return
        }
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val path = "${dir.path}/${formatDate(event.start, "ddMMyyyy")}.ts"
        // A program already on air is recorded from now until its end
        val duration = if (event.isLive())
            // A live program that ends in 30 minutes gets 1,800,000 ms, which is sent as 1800
            // seconds.
            event.end - System.currentTimeMillis()
        else
            event.end - event.start

        val app = getApplication<IPTVApplication>()
        val intent = Intent(app, RecordingService::class.java)
        intent.action = "com.welbera.recording.ACTION_SCHEDULE"
        intent.putExtras(bundleOf("id" to event.id,
            "title" to event.title,
            "url" to url,
            "path" to path,
            "duration" to duration / 1000,
            "start" to event.start))
        app.startService(intent)
    }

    private fun isInsideStorage(dir: File): Boolean {
        // Canonical paths resolve ".." and symbolic links before the comparison.
        val base = File(getStorageDirectory()).canonicalFile
        val target = dir.canonicalFile
        // Adding the separator stops "/rec" from matching "/records/x". The directory itself never
        // passes, because its own path does not start with its path followed by a separator.
        val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
        return target.path.startsWith(prefix)
    }

    fun setReminder(channel: Channel, program: Program) {
        viewModelScope.launch {
            // The reminder is stored first and then scheduled, both in the same coroutine, so a
            // failed store skips the scheduling step.
            reminderRepository.createReminder(channel, program)
            scheduleReminder(program, getApplication(), channel)
        }
    }

}
