/*
 * Holds the catch-up and channel for the player; setCatchup must run before catchup is read, or
 * the lateinit property throws.
 */
package catchup

import app.core.SettingsStore
import app.player.BaseViewModel
import com.welbera.dataprovider.models.Catchup

/** The catch-up player's state: what it plays and where. */
class CatchupViewModel(settings: SettingsStore) : BaseViewModel(settings) {
    lateinit var catchup: Catchup
        private set
    /**
     * Stays 0 until setCatchup is called.
     */
    var channel = 0
        private set

    fun setCatchup(catchup: Catchup, channel: Int) {
        this.catchup = catchup
        this.channel = channel
    }
}
