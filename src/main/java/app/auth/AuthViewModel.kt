package app.auth

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import app.core.SettingsStore
import app.repository.AuthRepository
import app.theme.AuthState
import com.welbera.dataprovider.models.UserConfig
import kotlinx.coroutines.Dispatchers

class AuthViewModel(
    private val repository: AuthRepository,
    settings: SettingsStore
): ViewModel() {

    val userConfig: LiveData<UserConfig?> = settings.configLiveData

    /**
     * Each call returns a new LiveData, so authorization runs again for every call, on the IO
     * dispatcher.
     */
    fun authorize(): LiveData<AuthState> = liveData(Dispatchers.IO) { emit(repository.authorize()) }
}
