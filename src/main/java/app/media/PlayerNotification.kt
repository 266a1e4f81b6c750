/*
 * Holds the now-playing item and its overlay flags for the player screens to read; nothing here
 * acts on them.
 */
package app.media

import com.welbera.dataprovider.models.PlayerItem

/**
 * What the player shows as now playing: the item, and how its overlay behaves. The main screen
 * fills it through its setters, the player screens through its properties.
 */
class PlayerNotification {
    /** The item to play. */
    var item: PlayerItem? = null
    /**
     * Renaming the property's JVM setter stops it clashing with the setTitle function of the same
     * signature; the next three do the same.
     */
    @set:JvmName("title")
    var title: String? = null
    @set:JvmName("sticky")
    var isSticky = false
    @set:JvmName("dismissable")
    var isDismissable = false
    @set:JvmName("showProgress")
    var isShowProgress = false
    var isShowOnPause = false
    var isAutoHide = false
    var isFocusable = false
    var showLogo = false
        private set
    /** When the overlay hides, and when its progress shows, in milliseconds. */
    var timeout = 0L
    /**
     * The progress delay, which setProgressDelay writes; setAutoHideDelay writes timeout.
     */
    var delay = 0L

    fun setData(data: PlayerItem?) { item = data }
    fun setTitle(text: String?) { title = text }
    fun setSticky(value: Boolean) { isSticky = value }
    fun setDismissable(value: Boolean) { isDismissable = value }
    fun setShowLogo(value: Boolean) { showLogo = value }
    fun setShowProgress(value: Boolean) { isShowProgress = value }
    fun setAutoHideDelay(millis: Long) { timeout = millis }
    fun setProgressDelay(millis: Long) { delay = millis }
}
