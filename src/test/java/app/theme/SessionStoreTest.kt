/*
 * Checks that a SettingsStore over SharedPreferences persists the session and the preferences, so
 * that a second store on the same file reads them back. It also checks that the config LiveData
 * emits once per set and is seeded from the stored config, and it pins down what clear removes.
 */
package app.theme

import android.content.Context
import app.core.SettingsStore
import app.storage.Shelf
import com.welbera.dataprovider.models.AccessToken
import com.welbera.dataprovider.models.PlayerItem
import com.welbera.dataprovider.models.SortOrder
import com.welbera.dataprovider.models.User
import com.welbera.dataprovider.models.UserConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import app.settings.TimeFormat

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    /**
     * Every store here shares this file, so a restored store sees earlier writes only through the
     * preferences.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)

    private fun store() = SettingsStore(Shelf(prefs))

    @Test
    fun sessionRoundTripAndConfigSeedsItsLiveData() {
        val empty = store()
        val seen = mutableListOf<UserConfig?>()
        // An empty store emits nothing, so the observer records only later assignments.
        empty.configLiveData.observeForever { seen.add(it) }
        assertEquals(0, seen.size)
        // With no players stored, livePlayer falls back to the default player.
        assertEquals(PlayerDefaults.defaultPlayer(), empty.livePlayer)

        val config = UserConfig(id = 3, name = "Box", themeId = 7, announcement = "Hello")
        empty.config = config
        empty.token = AccessToken().apply { accessToken = "abc"; expires = 99L }
        empty.user = User(1, "john", "secret", "Active", 0)
        empty.players = listOf(PlayerDefaults.first(), PlayerItem(9, "Other", "org.other", player = 4))
        empty.movieSortOrder = SortOrder.Z_TO_A
        empty.timeFormat = TimeFormat.TWENTY_FOUR
        empty.playlistUpdate = 1234L
        empty.setEpgUpdate(5678L)
        // Of all the assignments above, only the config one reaches the LiveData, and it does so
        // once.
        assertEquals(listOf(config), seen)

        val restored = store()
        // A new store seeds its LiveData from the stored config before any observer is attached.
        assertEquals(config, restored.configLiveData.value)
        assertEquals("abc", restored.token?.accessToken)
        assertEquals(99L, restored.token?.expires)
        assertEquals("john", restored.user?.username)
        assertEquals(listOf(1, 9), restored.players.map { it.id })
        assertEquals("org.other", restored.players[1].packageName)
        assertEquals(SortOrder.Z_TO_A, restored.movieSortOrder)
        assertEquals(TimeFormat.TWENTY_FOUR, restored.timeFormat)
        assertEquals(1234L, restored.playlistUpdate)
        assertFalse(restored.isParentalPinSet)
        restored.parentalPin = "0000"
        // Setting a PIN makes isParentalPinSet true.
        assertTrue(restored.isParentalPinSet)

        // The settings' clear drops the update times only; the session's entries stay.
        restored.clear()
        assertEquals(0L, restored.playlistUpdate)
        // A new store still reads the user after clear, so the session's entry was kept. Assigning
        // null is what removes it.
        assertEquals("john", store().user?.username)
        restored.user = null
        assertNull(store().user)
    }
}
