/*
 * Adds to DetailsViewModel the calls that the content screens share: setting or clearing the shown
 * details, forgetting the selection, and a helper that runs a suspending load and posts its result
 * to a LiveData.
 */
package app.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.core.SettingsStore
import app.details.DetailsViewModel
import app.repository.FavoriteRepository
import app.repository.RemoteRepository
import app.repository.WatchStatusRepository
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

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
        // Setting value directly must happen on the main thread; LiveData throws otherwise.
        itemsData.value = content
    }

    fun resetSelection() {
        selectedKey = null
    }

    /** Loads a value into the live data, on the main thread; failures go to the handler. */
    protected fun <T> load(into: MutableLiveData<T>, block: suspend () -> T) {
        // viewModelScope runs on the main thread, so the result is set directly. The load is
        // cancelled when the view model is cleared, and an exception goes to handler instead of
        // crashing.
        viewModelScope.launch(handler) { into.value = block() }
    }
}
