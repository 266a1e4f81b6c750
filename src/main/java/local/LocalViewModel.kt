/*
 * Turns a file path into the PlayerItem that the local player plays.
 */
package local

import app.core.SettingsStore
import app.player.BaseViewModel
import com.welbera.dataprovider.models.PlayerItem
import java.io.File

/** The local player's state: the file it plays. */
class LocalViewModel(settings: SettingsStore) : BaseViewModel(settings) {
    var content: PlayerItem? = null
        private set

    fun setUrl(path: String) {
        // The shown name is the path's last segment: "recordings/news.ts" gives "news.ts".
        content = PlayerItem(name = File(path).name, url = path)
    }
}
