/*
 * Base view model that reads the server and user from SettingsStore on each access and holds a
 * playing flag and a playback position.
 */
package app.player

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.core.SettingsStore
import com.welbera.dataprovider.models.Server
import com.welbera.dataprovider.models.User

abstract class BaseViewModel(private val settings: SettingsStore) : ViewModel() {

    /**
     * Starts as true; other classes can read it only through playingState.
     */
    private val _playingState = MutableLiveData(true)
    val playingState: LiveData<Boolean> get() = _playingState
    /**
     * BasePlayerFragment writes this every second; subclasses may override it.
     */
    open var position: Long = 0

    val server: Server? get() = settings.server

    val user: User? get() = settings.user

}
