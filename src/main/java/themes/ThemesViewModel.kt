/*
 * Fetches app themes from AppRepository on the IO dispatcher. It exposes them to the UI as a
 * read-only LiveData.
 */
package themes

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.core.SettingsStore
import app.repository.AppRepository
import app.repository.FavoriteRepository
import app.repository.RemoteRepository
import com.welbera.dataprovider.models.AppTheme
import com.welbera.dataprovider.utils.Resource
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.base.BaseViewModel

class ThemesViewModel(
    remoteRepository: RemoteRepository,
    private val repository: AppRepository,
    settings: SettingsStore,
    favoriteRepository: FavoriteRepository,
    handler: CoroutineExceptionHandler
) : BaseViewModel(remoteRepository, favoriteRepository, handler, settings = settings) {
    private val themesLiveData = MutableLiveData<List<AppTheme>>()

    fun getThemes(): LiveData<List<AppTheme>> = themesLiveData

    /**
     * A SUCCESS response posts its data, or an empty list when the data is null. Any other status
     * posts a fixed error text to the inherited messages LiveData and leaves the current theme
     * list as it is.
     */
    fun loadThemes() {
        viewModelScope.launch(Dispatchers.IO) {
            val response = repository.themes()
            if (response.status == Resource.Status.SUCCESS) {
                themesLiveData.postValue(response.data ?: listOf())
            } else {
                messages.postValue("Error getting themes")
            }
        }
    }
}
