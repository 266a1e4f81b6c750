package notifications

import com.welbera.dataprovider.models.PlayerItem

/** What the player shows as now playing: the item, and how its overlay behaves. */
class Notification2 {
    var item: PlayerItem? = null
        private set
    var title: String? = null
        private set
    var sticky = false
        private set
    var dismissable = false
        private set
    var showLogo = false
        private set
    var showProgress = false
        private set
    var autoHideDelay = 0L
        private set
    var progressDelay = 0L
        private set

    fun setData(data: PlayerItem?) { item = data }
    fun setTitle(text: String?) { title = text }
    fun setSticky(value: Boolean) { sticky = value }
    fun setDismissable(value: Boolean) { dismissable = value }
    fun setShowLogo(value: Boolean) { showLogo = value }
    fun setShowProgress(value: Boolean) { showProgress = value }
    fun setAutoHideDelay(millis: Long) { autoHideDelay = millis }
    fun setProgressDelay(millis: Long) { progressDelay = millis }
}
