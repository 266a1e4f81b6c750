/*
 * Holds one position in a SingleEventLiveData, shared by the screens that get this view model from
 * the activity's scope.
 */
package preview

import androidx.lifecycle.ViewModel
import app.core.SingleEventLiveData

/** Shared by the activity's screens: a channel position to play in fullscreen. */
class PreviewViewModel : ViewModel() {
    val seekPosition = SingleEventLiveData<Int>()
}
