/*
 * An event stream that screens sharing this view model post to in order to close the player.
 */
package app.player

import androidx.lifecycle.ViewModel
import app.core.SingleEventLiveData

/** Shared by the activity's player screens: an event here closes the player screen. */
class PlaybackViewModel : ViewModel() {
    val closeEvents = SingleEventLiveData<Unit>()
}
