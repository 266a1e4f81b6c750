/*
 * Loads a series' seasons from the remote repository into the inherited menus LiveData, within
 * viewModelScope; uncaught failures go to the injected exception handler.
 */
package app.seasons

import app.navigation.BaseViewModel
import app.repository.RemoteRepository
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope

class SeasonsNavigationViewModel(private val remoteRepository: RemoteRepository, private val exceptionHandler: CoroutineExceptionHandler) : BaseViewModel() {

    fun updateData(seriesId: Int) {
        viewModelScope.launch(exceptionHandler) {
            val data = menus
            data.value = remoteRepository.getSeasons(seriesId)
        }
    }
}
