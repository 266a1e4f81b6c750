package userconfig

import androidx.lifecycle.ViewModel
import app.core.SettingsStore
import app.repository.AppRepository
import com.welbera.dataprovider.models.UserConfig

class UserConfigViewModel(
    private val repository: AppRepository,
    settings: SettingsStore
) : ViewModel() {
    /**
     * Returns whatever repository.updateConfig yields, possibly null; a failed request gives null.
     */
    suspend fun getUserConfig(): UserConfig? {
        return runCatching { repository.updateConfig() }.onFailure { it.printStackTrace() }.getOrNull()
    }
}
