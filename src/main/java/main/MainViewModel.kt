/*
 * Central view model shared by the main screen. It relays settings, ticks a clock, and holds the
 * sidebar options, the screen mode and the selected channel. It also queues WorkManager jobs.
 * Channel stepping works on a cached list of one category, reloaded when a channel outside that
 * list is selected. Push subscriptions start when the view model is built, and sync progress is
 * watched from the first sync call on; onCleared ends both. Values are set directly, which needs
 * the main thread; only the push callbacks post.
 */
package main

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.core.Backdrop
import app.core.PushNotifications
import app.settings.NotificationEvent
import app.core.SettingsStore
import app.core.SingleEventLiveData
import app.navigation.NavigationEvent
import app.repository.ChannelRepository
import app.repository.ProgramRepository
import com.welbera.androidiptv.main.ChannelSwitchDirection
import com.welbera.androidiptv.main.ViewMode
import com.welbera.androidiptv.workmanager.ConfigWorker
import com.welbera.androidiptv.workmanager.ExternalPlayerWorker
import com.welbera.androidiptv.workmanager.FavoriteWorker
import com.welbera.androidiptv.workmanager.SyncWorker
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.Program
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import options.Option
import java.util.concurrent.TimeUnit

/** What the main screen and its child screens share. */
class MainViewModel(
    private val app: Application,
    val settings: SettingsStore,
    private val channelRepository: ChannelRepository,
    private val programRepository: ProgramRepository
) : ViewModel() {

    /**
     * These getters read the settings store on every access, so they follow later changes to it.
     */
    val user get() = settings.user
    /** The players for movies and for series: the app's own when the package is empty. */
    val favoritePlayerItem get() = settings.moviePlayer
    val altPlayerItem get() = settings.seriesPlayer
    val server get() = settings.server
    /**
     * Unlike the getters above, this keeps the LiveData object the store returned at construction.
     */
    val userConfigLive = settings.configLiveData

    /** The clock, once a second. */
    val currentTimeLive: LiveData<Long> = liveData {
        // The liveData builder runs this loop only while the LiveData has active observers and
        // cancels it a short while after they go, so the endless loop stops with the screen.
        while (true) {
            emit(System.currentTimeMillis())
            delay(1_000)
        }
    }
    val timeFormat: String get() = settings.timeFormat.pattern

    // Sidebar and its options
    val sidebarExpanded = MutableLiveData(false)
    /**
     * The private mutable list behind the read-only options; setOptions replaces it whole.
     */
    private val optionList = MutableLiveData<List<Option>>()
    val options: LiveData<List<Option>> get() = optionList
    val optionSelection = SingleEventLiveData<Option>()
    val dismissSignal = SingleEventLiveData<Unit>()

    fun setOptions(options: List<Option>) {
        optionList.value = options
    }

    // Screens
    val loadingEvents = SingleEventLiveData<NavigationEvent>()
    val refreshMode = MutableLiveData<Any?>()
    /** The selected menu entry (a category id) that the content screen shows. */
    val selectedMenu = MutableLiveData<Any?>()
    val playerSource = MutableLiveData<Backdrop?>()
    /** The catch-ups of the day chosen in the catch-up menu. */
    val catchups = MutableLiveData<Any?>()
    /** The external player's package for streams; empty for the app's own player. */
    val livePlayer: LiveData<String> = MutableLiveData(settings.livePlayer.packageName)
    /**
     * Set by the sync observer below: true while the sync runs, then false together with the
     * outcome message.
     */
    val progressEvents = SingleEventLiveData<ProgressEvent>()
    /** New messages arrived. */
    val refreshEventsLive = SingleEventLiveData<Unit>()
    /** The provider's notices, pushed. */
    val pushEvents = SingleEventLiveData<NotificationEvent>()
    /** Push notifications: notices for all, and word of a new message for this user. */
    private val push = PushNotifications(app).apply {
        // postValue works from any thread, so these callbacks need not arrive on the main thread.
        // The two LiveData are declared above push, so they already exist when subscribe runs.
        subscribe(NOTICES) { pushEvents.postValue(it) }
        // The message topic is "messages/<username>". The user is read once, when the view model
        // is built; with no user stored then, only notices are subscribed.
        user?.let { subscribe("$MESSAGES/${it.username}") { refreshEventsLive.postValue(Unit) } }
    }

    /**
     * Starts as NORMAL; setScreenState and exitFullscreen are the only writers.
     */
    private val screenMode = MutableLiveData(ViewMode.NORMAL)
    val screenState: LiveData<ViewMode> get() = screenMode

    fun setScreenState(mode: ViewMode) {
        screenMode.value = mode
    }

    /** Leaves fullscreen; false when it was not fullscreen. */
    fun exitFullscreen(): Boolean {
        // Returns true only when it actually left FULLSCREEN, so a caller can tell whether
        // anything changed.
        if (screenMode.value != ViewMode.FULLSCREEN) return false
        screenMode.value = ViewMode.NORMAL
        return true
    }

    // The channel in the preview, its programme, and the list that channel up/down go through
    val selectedChannelLive = MutableLiveData<Channel>()
    val currentProgramLive = MutableLiveData<Program?>()
    val navigationCommands = SingleEventLiveData<ChannelSwitchDirection>()
    /**
     * The list that channel stepping walks; it stays empty until the first selectChannel loads
     * one.
     */
    private var channels: List<Channel> = emptyList()
    /**
     * The position of the selected channel in channels; it falls back to 0 when the channel is not
     * found there.
     */
    var selectedIndex = 0

    fun selectChannel(channel: Channel) {
        selectedChannelLive.value = channel
        // The programme is cleared at once, so the old channel's programme never shows beside the
        // new channel.
        currentProgramLive.value = null
        viewModelScope.launch {
            // The list is reloaded only when this channel is not already in it, for example a
            // channel from another category. Only the first value of that category's flow is
            // taken.
            if (channels.none { it.id == channel.id }) {
                channels = channelRepository.channelsFlow(channel.categoryId).first()
            }
            selectedIndex = channels.indexOfFirst { it.id == channel.id }.coerceAtLeast(0)
            // Stays null for a channel without channelId; otherwise it holds the repository's
            // current programme, which may itself be null.
            currentProgramLive.value = channel.channelId?.let { programRepository.currentProgramFor(it) }
        }
    }

    /** Plays the channel at this position of the current list. */
    fun playChannel(index: Int) {
        // An index outside the list does nothing.
        channels.getOrNull(index)?.let { selectChannel(it) }
    }

    fun nextChannel() {
        if (channels.isEmpty()) return
        // Wraps around: with 5 channels and selectedIndex 4, (4 + 1) % 5 = 0 picks the first
        // channel.
        playChannel((selectedIndex + 1) % channels.size)
        navigationCommands.value = ChannelSwitchDirection.NEXT
    }

    fun previousChannel() {
        if (channels.isEmpty()) return
        // Adding channels.size keeps the sum non-negative: at index 0 of 5, (0 - 1 + 5) % 5 = 4,
        // the last channel.
        playChannel((selectedIndex - 1 + channels.size) % channels.size)
        navigationCommands.value = ChannelSwitchDirection.PREVIOUS
    }

    // Background work
    private val workManager get() = WorkManager.getInstance(app)
    /**
     * Every job below waits for a connected network.
     */
    private val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
    /**
     * Only the first WorkInfo of the unique sync work is read; ENQUEUED, BLOCKED and CANCELLED
     * produce no event.
     */
    private val syncObserver = Observer<List<WorkInfo>> { infos ->
        when (infos.firstOrNull()?.state) {
            WorkInfo.State.RUNNING -> progressEvents.value = ProgressEvent(true, "Updating playlist and guide")
            WorkInfo.State.SUCCEEDED -> progressEvents.value = ProgressEvent(false, "Playlist and guide updated")
            WorkInfo.State.FAILED -> progressEvents.value = ProgressEvent(false, "Update failed")
            else -> {}
        }
    }
    /**
     * Set by the first sync call and observed forever, because a view model has no lifecycle
     * owner; onCleared removes the observer.
     */
    private var syncInfos: LiveData<List<WorkInfo>>? = null

    /** Syncs the playlist and guide now when they are a day old or were never synced. */
    fun refreshIfStale() {
        // playlistUpdate is compared as epoch milliseconds. A sync 30 hours ago is over the
        // 24-hour limit and triggers a sync. KEEP leaves alone any sync already queued or running.
        if (System.currentTimeMillis() - settings.playlistUpdate > TimeUnit.DAYS.toMillis(1)) sync(ExistingWorkPolicy.KEEP)
    }

    /** The update option: syncs the playlist and guide now, with progress on the main screen. */
    fun refreshPlaylist() = sync(ExistingWorkPolicy.REPLACE)

    /** Sends the favourites to the server now. */
    fun forcePushGuide() {
        // REPLACE cancels an unfinished push under this name and queues a new one. The name
        // differs from the periodic work's name, so that schedule stays.
        workManager.enqueueUniqueWork(
            FAVORITES, ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<FavoriteWorker>().setConstraints(online).build()
        )
    }

    private fun sync(policy: ExistingWorkPolicy) {
        // SYNC is the only name the progress observer watches; the periodic GUIDE work runs the
        // same worker without progress events.
        workManager.enqueueUniqueWork(SYNC, policy, OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(online).build())
        // The observer is attached only once, however many syncs are started.
        if (syncInfos == null) {
            syncInfos = workManager.getWorkInfosForUniqueWorkLiveData(SYNC).also { it.observeForever(syncObserver) }
        }
    }

    /** The guide refreshes twice a day. */
    fun scheduleGuideSync() {
        // KEEP leaves an existing schedule in place, so calling this on every start does not
        // restart the 12-hour period.
        workManager.enqueueUniquePeriodicWork(
            GUIDE, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(12, TimeUnit.HOURS).setConstraints(online).build()
        )
    }

    /** The config and favourites sync every few hours; the players list once per start. */
    fun scheduleBackgroundWorkers() {
        // KEEP here too, so each start leaves the 6-hour schedules as they are.
        workManager.enqueueUniquePeriodicWork(
            CONFIG, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ConfigWorker>(6, TimeUnit.HOURS).setConstraints(online).build()
        )
        workManager.enqueueUniquePeriodicWork(
            FAVORITES_PERIODIC, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<FavoriteWorker>(6, TimeUnit.HOURS).setConstraints(online).build()
        )
        // One-time work with KEEP: while a players job is still pending or running, another call
        // adds nothing.
        workManager.enqueueUniqueWork(
            PLAYERS, ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<ExternalPlayerWorker>().setConstraints(online).build()
        )
    }

    /**
     * Disconnects push and detaches the forever observer. Without the removal, WorkManager's
     * LiveData would keep referencing this view model.
     */
    override fun onCleared() {
        push.disconnect()
        syncInfos?.removeObserver(syncObserver)
        super.onCleared()
    }

    /**
     * Unique work names and push topics. Work that shares a name replaces or keeps the other job,
     * following the policy used.
     */
    companion object {
        const val SYNC = "sync"
        const val GUIDE = "guide"
        const val CONFIG = "config"
        const val FAVORITES = "favorites"
        const val FAVORITES_PERIODIC = "favorites-periodic"
        const val PLAYERS = "players"
        const val NOTICES = "notices"
        const val MESSAGES = "messages"
    }
}
