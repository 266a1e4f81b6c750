/*
 * Typed app settings built on a key-value store. Each property reads its own key and falls back to
 * a default when nothing is stored, and writes through putValue. Enums are stored by name and
 * rebuilt with valueOf; players are stored as PlayerItem objects. clear removes only the two
 * update timestamps and leaves every other setting in place.
 */
package app.core

import app.storage.KeyValueStore
import app.theme.PlayerDefaults
import app.theme.SessionStore
import app.theme.putValue
import com.welbera.dataprovider.models.PlayerItem
import com.welbera.dataprovider.models.SortOrder
import app.settings.Decoder
import app.settings.GuideTextSize
import app.settings.TimeFormat

class SettingsStore(shelf: KeyValueStore) : SessionStore(shelf) {

    companion object Holder

    override fun clear() {
        shelf.item("epg_update").remove()
        shelf.item("playlist_update").remove()
    }

    // EPG update time
    fun setEpgUpdate(time: Long) {
        shelf.item("epg_update").putValue(time)
    }

    // Playlist update time
    var playlistUpdate: Long
        get() = shelf.item("playlist_update").get(Long::class) ?: 0
        set(value) {
            shelf.item("playlist_update").putValue(value)
        }

    // Decoders
    var defaultDecoder: Decoder
        get() {
            // A stored name that matches no Decoder constant makes valueOf throw
            // IllegalArgumentException. With nothing stored, the default is HARDWARE.
            val value = shelf.item("default_decoder")
                .get(String::class) ?: Decoder.HARDWARE.name
            return Decoder.valueOf(value)
        }
        set(value) {
            shelf.item("default_decoder").putValue(value.name)
        }

    // EPG
    var guideTextSize: GuideTextSize
        get() {
            // Same name-based storage as defaultDecoder, defaulting to Normal.
            val value = shelf.item("guide_text_size")
                .get(String::class) ?: GuideTextSize.Normal.name
            return GuideTextSize.valueOf(value)
        }
        set(value) {
            shelf.item("guide_text_size").putValue(value.name)
        }

    // Players
    var livePlayer: PlayerItem
        get() = shelf.item("live_player").get(PlayerItem::class) ?: PlayerDefaults.defaultPlayer()
        set(value) {
            shelf.item("live_player").putValue(value)
        }
    var catchupPlayer: PlayerItem
        get() = shelf.item("catchup_player").get(PlayerItem::class) ?: PlayerDefaults.defaultPlayer()
        set(value) {
            shelf.item("catchup_player").putValue(value)
        }
    var seriesPlayer: PlayerItem
        get() = shelf.item("series_player").get(PlayerItem::class) ?: PlayerDefaults.defaultPlayer()
        set(value) {
            shelf.item("series_player").putValue(value)
        }
    var moviePlayer: PlayerItem
        get() = shelf.item("movie_player").get(PlayerItem::class) ?: PlayerDefaults.defaultPlayer()
        set(value) {
            shelf.item("movie_player").putValue(value)
        }

    var recordingPlayer: PlayerItem
        get() = shelf.item("recording_player").get(PlayerItem::class) ?: PlayerDefaults.defaultPlayer()
        set(value) {
            shelf.item("recording_player").putValue(value)
        }

    // Recording
    var recordingPath: String
        get() = shelf.item("rec_path").get(String::class) ?: ""
        set(value) {
            shelf.item("rec_path").putValue(value)
        }

    // Parental
    var parentalPin: String
        get() = shelf.item(" parental_pin").get(String::class) ?: ""
        set(value) {
            shelf.item(" parental_pin").putValue(value)
        }

    // Sort Order
    var seriesSortOrder: SortOrder
        get() {
            // Stored by enum name with SortOrder.DEFAULT as the fallback. An unknown stored name
            // throws in valueOf, and the same holds for movieSortOrder.
            val value = shelf.item("key_series_sort_order2")
                .get(String::class) ?: SortOrder.DEFAULT.name
            return SortOrder.valueOf(value)
        }
        set(value) {
            shelf.item("key_series_sort_order2").putValue(value.name)
        }

    var movieSortOrder: SortOrder
        get() {
            val value = shelf.item("key_movie_sort_order2")
                .get(String::class) ?: SortOrder.DEFAULT.name
            return SortOrder.valueOf(value)
        }
        set(value) {
            shelf.item("key_movie_sort_order2").putValue(value.name)
        }

    // Time format
    var timeFormat: TimeFormat
        get() {
            // Defaults to TWELVE and is stored by name like the other enums.
            val value = shelf.item("time_format")
                .get(String::class) ?: TimeFormat.TWELVE.name
            return TimeFormat.valueOf(value)
        }
        set(value) {
            shelf.item("time_format").putValue(value.name)
        }

    /**
     * A PIN of only whitespace counts as not set, just like an empty one.
     */
    val isParentalPinSet: Boolean
        get() = !parentalPin.isBlank()
}
