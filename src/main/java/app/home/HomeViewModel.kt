/*
 * Loads the home screen's content through the repositories and publishes it to observers as
 * LiveData. loadData first fetches the sections and keeps only those of type 1. It then fetches
 * each kept section's items one after another, and after that the app list, all in one coroutine.
 * The other load methods each start their own coroutine for a single movie, series, channel, app
 * or theme. Apps and themes are also stored in caches keyed by the section item's id.
 */
package app.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.base.BaseViewModel
import app.core.SettingsStore
import app.core.SingleEventLiveData
import app.repository.AppRepository
import app.repository.ChannelRepository
import app.repository.FavoriteRepository
import app.repository.MovieRepository
import app.repository.RemoteRepository
import app.repository.SeriesRepository
import app.repository.WatchStatusRepository
import app.section.SectionInfo
import com.welbera.dataprovider.models.AppItem
import com.welbera.dataprovider.models.AppTheme
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.ChannelResult
import com.welbera.dataprovider.models.MovieResult
import com.welbera.dataprovider.models.SectionItem
import com.welbera.dataprovider.models.SeriesResult
import com.welbera.dataprovider.utils.Resource
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class HomeViewModel(
    private val repository: AppRepository,
    remoteRepository: RemoteRepository,
    private val movieRepository: MovieRepository,
    favoriteRepository: FavoriteRepository,
    private val seriesRepository: SeriesRepository,
    private val channelRepository: ChannelRepository,
    watchStatusRepository: WatchStatusRepository,
    handler: CoroutineExceptionHandler,
    settings: SettingsStore
) : BaseViewModel(remoteRepository, favoriteRepository, handler, watchStatusRepository, settings) {

    /**
     * Receives loadMovie's whole result whatever its status, so observers must check the status
     * themselves; seriesResultLiveData and channelResultLiveData are filled the same way by
     * loadSeries and loadChannel.
     */
    val movieResultLiveData = SingleEventLiveData<MovieResult>()
    val channelResultLiveData = SingleEventLiveData<ChannelResult>()
    val seriesResultLiveData = SingleEventLiveData<SeriesResult>()
    val appItemLiveData = SingleEventLiveData<AppItem>()
    /**
     * Each value pairs a section id with that section's items; loadSections sets it once per
     * section in turn, so this one field carries the rows of every section.
     */
    val sectionItemsLiveData = SingleEventLiveData<Pair<Int, List<SectionItem>>>()
    /**
     * loadAppInfo fills this, and a later load for the same id replaces the entry; loadThemeInfo
     * fills themeCache the same way but posts no LiveData.
     */
    val appInfoCache = HashMap<Int, AppItem>()
    val themeCache = HashMap<Int, AppTheme>()

    private val sectionsLiveData = MutableLiveData<List<SectionInfo>>()
    val sections: LiveData<List<SectionInfo>> get() = sectionsLiveData
    /** The apps that the service offers, for their own row. */
    val apps = MutableLiveData<List<AppItem>>()
    var selectedChannel: Channel? = null

    /**
     * The app list is requested only after every section's items have been fetched. If the
     * sections call fails, apps still load, and apps keeps its old value when the response has no
     * data.
     */
    fun loadData() {
        viewModelScope.launch {
            loadSections()
            repository.apps().data?.let { apps.value = it }
        }
    }

    private suspend fun loadSections() {
        val result = repository.sections()
        // If the sections call fails, nothing is published and no items are fetched.
        if (result.status == Resource.Status.SUCCESS) {
            val list = result.data ?: emptyList()
            // Sections with types 1, 2, 1 and ids 5, 6, 7 give a list holding only ids 5 and 7.
            val sections = mutableListOf<SectionInfo>()
            // Keep only sections of type 1
            list.forEach { section ->
                if (section.type == 1) {
                    sections.add(SectionInfo(section.id, section.name))
                }
            }
            // The section list is published before any items are fetched, so rows exist before
            // their content arrives.
            sectionsLiveData.value = sections

            // Load items for each section
            sections.forEach { section ->
                val itemsResult = fetchSectionItems(section.id)
                // A section whose items fail to load posts nothing, and the loop moves on to the
                // next section.
                if (itemsResult.status == Resource.Status.SUCCESS) {
                    val items = itemsResult.data ?: emptyList()
                    sectionItemsLiveData.value = section.id to items
                }
            }
        }
    }

    private suspend fun fetchSectionItems(sectionId: Int) = repository.sectionItems(sectionId)

    fun loadAppInfo(sectionItem: SectionItem) {
        viewModelScope.launch {
            val result = repository.appInfo(sectionItem.id)
            if (result.status == Resource.Status.SUCCESS) {
                result.data?.let {
                    appItemLiveData.value = it
                    appInfoCache[sectionItem.id] = it
                }
            }
        }
    }

    fun loadMovie(id: Int) {
        viewModelScope.launch {
            val res = movieRepository.getMovie(id)
            movieResultLiveData.value = res
        }
    }

    fun loadSeries(id: Int) {
        viewModelScope.launch {
            val res = seriesRepository.getSeries(id)
            seriesResultLiveData.value = res
        }
    }

    fun loadChannel(id: Int) {
        viewModelScope.launch {
            val res = channelRepository.channelWithId(id)
            channelResultLiveData.value = res
        }
    }

    /**
     * This only fills themeCache, so callers read the cache rather than observe a result.
     */
    fun loadThemeInfo(sectionItem: SectionItem) {
        viewModelScope.launch {
            val result = repository.themeInfo(sectionItem.id)
            if (result.status == Resource.Status.SUCCESS) {
                result.data?.let { themeCache[sectionItem.id] = it }
            }
        }
    }
}
