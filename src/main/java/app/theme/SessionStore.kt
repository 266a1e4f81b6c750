/*
 * Persists session state in a Shelf, with each property under its own fixed key, so every get and
 * set goes straight to storage and no copy is kept in memory. Only config is also mirrored into
 * configLiveData. That LiveData is seeded from the stored value at construction and updated by
 * each config assignment. The other properties have no observers.
 */
package app.theme

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.storage.Shelf
import com.welbera.dataprovider.models.AccessToken
import com.welbera.dataprovider.models.PlayerItem
import com.welbera.dataprovider.models.Server
import com.welbera.dataprovider.models.ThemeManifest
import com.welbera.dataprovider.models.User
import com.welbera.dataprovider.models.UserConfig

open class SessionStore(protected val shelf: Shelf) {


    /**
     * This reads config through its getter, which only needs shelf, so it works even though config
     * is declared later. When no config is stored, the LiveData starts unset instead of holding
     * null.
     */
    private val _configLiveData: MutableLiveData<UserConfig?> =
        config?.let { MutableLiveData<UserConfig?>(it) } ?: MutableLiveData<UserConfig?>()

    val configLiveData: LiveData<UserConfig?> = _configLiveData


    /**
     * This clears storage only; configLiveData keeps whatever value it last held.
     */
    open fun clear() {
        shelf.clear()
    }

    var config: UserConfig?
        get() = shelf.entry("config").read<UserConfig>(UserConfig::class)
        set(value) {
            shelf.entry("config").store(value)
            // Repositories store the config from IO threads: off the main thread it is posted.
            if (Looper.myLooper() == Looper.getMainLooper()) _configLiveData.value = value
            else _configLiveData.postValue(value)
        }

    /**
     * The value is never null: a missing list reads as empty.
     */
    var players: List<PlayerItem>
        get() = shelf.entry("players_list").readList(PlayerItem::class) ?: emptyList()
        set(players) {
            shelf.entry("players_list").store(players)
        }
    var theme: ThemeManifest?
        get() = shelf.entry("theme").read<ThemeManifest>(ThemeManifest::class)
        set(theme){
            shelf.entry("theme").store(theme)
        }

    /**
     * This falls back to theme when no selection is stored, so it reads the same as theme until a
     * selection is assigned.
     */
    var selectedTheme: ThemeManifest?
        get() = shelf.entry("selected_theme").read<ThemeManifest>(ThemeManifest::class) ?: theme
        set(theme){
            shelf.entry("selected_theme").store(theme)
        }

    /**
     * This reads as true when no value is stored.
     */
    var isDestructed: Boolean
        get() = shelf.entry("destructed").read<Boolean>(Boolean::class) ?: true
        set(destructed){
            shelf.entry("destructed").store(destructed)
        }

    var server: Server?
        get() = shelf.entry("server").read<Server>(Server::class)
        set(server) {
            shelf.entry("server").store(server)
        }

    var token: AccessToken?
        get() = shelf.entry("token").read<AccessToken>(AccessToken::class)
        set(token) {
            shelf.entry("token").store(token)
        }

    var user: User?
        get() = shelf.entry("user").read<User>(User::class)
        set(user){
            shelf.entry("user").store(user)
        }

}
