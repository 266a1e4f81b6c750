/*
 * Exposes the settings store's config LiveData, unchanged, for the splash screen to observe.
 */
package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.core.SettingsStore
import com.welbera.dataprovider.models.UserConfig

class SplashViewModel(settings: SettingsStore) : ViewModel() {
    val config: LiveData<UserConfig?> = settings.configLiveData
}
