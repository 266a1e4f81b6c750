package app.base

import app.core.SettingsStore
import app.details.DetailsViewModel
import app.repository.FavoriteRepository
import app.repository.RemoteRepository
import app.repository.WatchStatusRepository
import kotlinx.coroutines.CoroutineExceptionHandler

/** The view model of a content screen: the details of what is focused, favourites, reports. */
abstract class BaseViewModel(
    repository: RemoteRepository,
    favoriteRepository: FavoriteRepository,
    handler: CoroutineExceptionHandler,
    watchStatusRepository: WatchStatusRepository? = null,
    protected val settings: SettingsStore? = null
) : DetailsViewModel(repository, favoriteRepository, settings, watchStatusRepository, handler) {

    /** Shows this content as the details, or none. */
    fun setDetails(content: Any?) {
        itemsData.value = content
    }

    fun resetSelection() {
        selectedKey = null
    }
}
