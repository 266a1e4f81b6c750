/*
 * Builds the paged series list for a category and sort order, and keeps the last chosen order in
 * settings. Each loadSeries call creates a fresh LiveData, so callers must fetch it again through
 * getSeries afterwards.
 */
package app.series

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.PagedList
import androidx.paging.toLiveData
import app.base.BaseViewModel
import app.core.SettingsStore
import app.repository.FavoriteRepository
import app.repository.RemoteRepository
import app.repository.SeriesRepository
import app.repository.WatchStatusRepository
import com.welbera.dataprovider.models.SeriesResult
import com.welbera.dataprovider.models.SortOrder
import kotlinx.coroutines.CoroutineExceptionHandler

class SeriesViewModel(
    remoteRepository: RemoteRepository,
    private val seriesRepository: SeriesRepository,
    watchStatusRepository: WatchStatusRepository,
    favoriteRepository: FavoriteRepository,
    settings: SettingsStore,
    handler: CoroutineExceptionHandler
) : BaseViewModel(remoteRepository, favoriteRepository, handler, watchStatusRepository, settings) {

    /**
     * Starts as an empty LiveData that never emits until loadSeries replaces it.
     */
    private var seriesLiveData: LiveData<PagedList<SeriesResult>> = MutableLiveData()
    /**
     * Initialised from the saved order, so a first load with that same order writes nothing back.
     */
    private var sortOrder: SortOrder = settings.seriesSortOrder


    fun getSeries() = seriesLiveData
    /**
     * The order is persisted only when it differs from the one last loaded.
     */
    fun loadSeries(categoryId: Int, order: SortOrder) {
        if (order != sortOrder) {
            settings?.seriesSortOrder = order
            sortOrder = order
        }
        // With a page size of 50 and a prefetch distance of 100, loading stays about two pages
        // ahead of the visible items, and the first load asks for 100 items.
        seriesLiveData = seriesRepository.getSeries(categoryId, order).toLiveData(
            PagedList.Config.Builder()
                .setEnablePlaceholders(true)
                .setPageSize(50)
                .setPrefetchDistance(100)
                .setInitialLoadSizeHint(100)
                .setMaxSize(250) // Should be atleast prefetch * 2 + pageSize with enable placeholders (100 * 2 + 50 = 250)
                .build()
        )
    }
}
