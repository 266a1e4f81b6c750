/*
 * Exposes the stored user config and runs logins: each call to login returns a LiveData that, once
 * observed, calls the repository on the IO dispatcher and emits its AuthState.
 */
package app.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import app.core.SettingsStore
import app.repository.AuthRepository
import app.theme.AuthState
import com.welbera.dataprovider.models.UserConfig
import kotlinx.coroutines.Dispatchers

class LoginViewModel(
    private val repository: AuthRepository,
    settings: SettingsStore
) : ViewModel() {

    val userConfig: LiveData<UserConfig?> = settings.configLiveData

    fun login(username: String, password: String): LiveData<AuthState> = liveData(Dispatchers.IO) {
        emit(repository.login(username, password))
    }
}
