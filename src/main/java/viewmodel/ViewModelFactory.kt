package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.auth.AuthViewModel
import app.core.SettingsStore
import app.login.LoginViewModel
import app.repository.AppRepository
import app.repository.AuthRepository
import javax.inject.Inject
import javax.inject.Provider
import userconfig.UserConfigViewModel

/** Builds every view model the screens ask for, with what it needs from the graph. */
class ViewModelFactory @Inject constructor(
    private val settings: SettingsStore,
    private val appRepository: Provider<AppRepository>,
    private val authRepository: Provider<AuthRepository>
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        UserConfigViewModel::class.java -> UserConfigViewModel(appRepository.get(), settings)
        SplashViewModel::class.java -> SplashViewModel(settings)
        AuthViewModel::class.java -> AuthViewModel(authRepository.get(), settings)
        LoginViewModel::class.java -> LoginViewModel(authRepository.get(), settings)
        else -> throw IllegalArgumentException("Unknown view model $modelClass")
    } as T
}
