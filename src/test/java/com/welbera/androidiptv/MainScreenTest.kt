/*
 * A Robolectric test that drives the main screen from sign-in to exit, against a MockWebServer
 * dispatcher serving the profile, home sections, apps, playlist and a one-programme guide. One
 * long test keeps a single activity and walks it through the sidebar, the multiscreen screen, the
 * preview and fullscreen, Live TV and the update option. It checks views by their text and the
 * player's current item. Each step depends on the state the earlier ones leave, such as an open
 * sidebar or a preview showing fullscreen.
 */
package com.welbera.androidiptv

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.boxmasterqd.qd.R
import app.multiscreen.MultiscreenFragment
import com.welbera.androidiptv.main.MainFragment
import com.welbera.dataprovider.local.DPDatabase
import app.media.VideoPlayer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import app.channels.ChannelsFragment
import app.core.BlendTransformation
import com.welbera.androidiptv.views.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.widget.TextView
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val rule = AppRule()

    /**
     * One programme on one.tv, Morning Show with a description, running from 600,000 ms (ten
     * minutes) before now to ten minutes after, so it is on air throughout the test.
     */
    private fun xmltv(): String {
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val now = System.currentTimeMillis()
        return "<tv><programme start=\"${format.format(Date(now - 600_000))}\" stop=\"${format.format(Date(now + 600_000))}\" " +
                "channel=\"one.tv\"><title>Morning Show</title><desc>Talk</desc></programme></tv>"
    }

    /**
     * Answers by path. The profile points the server at this server's /tv, so the playlist and
     * guide requests come back here. Only One TV carries a channelId, so only it has guide data,
     * and Three TV alone is in the Sports category. Unknown paths answer success false.
     */
    private val backend = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().setBody(when (request.path) {
            "/api/profile" -> """{"success":true,"data":{"user":{"username":"john","password":"pw","status":"Active"},"server":{"url":"${rule.web.url("/tv")}"}}}"""
            "/api/sections/app1" -> """{"success":true,"data":[{"id":1,"name":"Featured","type":1}]}"""
            "/api/apps/app1" -> """{"success":true,"data":[{"id":3,"name":"Weather","downloadUrl":"http://apps.tv/weather.apk"}]}"""
            "/api/sections/items/1" -> """{"success":true,"data":[{"id":10,"type":"live","title":"One TV"},{"id":20,"type":"movie","title":"A Film"}]}"""
            "/tv/playlist/john/pw" -> """{"categories":[{"id":1,"name":"News","type":"live","locked":false},{"id":2,"name":"Sports","type":"live","locked":false}],
                "channels":[{"id":10,"number":1,"name":"One TV","channelId":"one.tv","categoryId":1},{"id":11,"number":2,"name":"Two TV","categoryId":1},
                {"id":12,"number":3,"name":"Three TV","categoryId":2}],
                "movies":[],"series":[]}"""
            "/tv/xmltv/john/pw" -> xmltv()
            else -> """{"success":false}"""
        })
    }

    @Test
    fun mainScreenHomePreviewMultiscreenBackgroundWorkAndExit() {
        // The dispatcher is set before signing in, and the activity is started directly rather
        // than through an entry.
        rule.web.dispatcher = backend
        rule.signIn()
        val activity = rule.startMain()
        val host = rule.navHost(activity)
        // Declared as var because both are read again from the host after returning from the
        // multiscreen screen.
        var main = host.childFragmentManager.fragments.first() as MainFragment
        var root = main.requireView()

        // The sidebar's options, the clock, the menu and the home sections from the server
        assertEquals(5, root.findViewById<RecyclerView>(R.id.rv_options).adapter?.itemCount)
        // The clock uses a 12-hour form with AM or PM, such as 07:05 PM.
        assertTrue(root.findViewById<TextView>(R.id.time).text.matches(Regex("\\d\\d:\\d\\d [AP]M")))
        rule.waitFor("home sections") { rule.find(root, "One TV") != null }
        assertTrue(rule.texts(root).containsAll(listOf("Home", "Featured", "A Film")))
        // The apps' row: an app that is not installed opens its download page.
        rule.waitFor("apps") { rule.find(root, "Weather") != null }
        rule.card(root, "Weather").performClick()
        // An app that is not installed opens an activity whose data is its download URL.
        assertEquals("http://apps.tv/weather.apk", org.robolectric.Shadows.shadowOf(rule.app).nextStartedActivity?.dataString)

        // The playlist sync that the main screen starts fills the database.
        val db = Room.databaseBuilder(rule.app, DPDatabase::class.java, "iptv.db").allowMainThreadQueries().build()
        // Both News channels must be in the database.
        rule.waitFor("playlist synced") { db.channelDao().getChannelsByIds(intArrayOf(10, 11)).size == 2 }

        // The sidebar's multiscreen option: a category's channel plays on the first screen; back returns.
        root.findViewById<View>(R.id.menuList).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        rule.waitFor("sidebar") { root.findViewById<RecyclerView>(R.id.rv_options).childCount == 5 }
        // Option 3 opens the multiscreen screen in place of the main fragment.
        root.findViewById<RecyclerView>(R.id.rv_options).getChildAt(3).performClick()
        rule.waitFor("multiscreen") { host.childFragmentManager.fragments.firstOrNull() is MultiscreenFragment }
        val multiscreen = host.childFragmentManager.fragments.first() as MultiscreenFragment
        rule.waitFor("categories") { multiscreen.view?.let { rule.find(it, "Sports") } != null }
        // Sports lists only Three TV, shown with its number.
        rule.find(multiscreen.requireView(), "Sports")!!.performClick()
        rule.waitFor("channels of the category") { rule.find(multiscreen.requireView(), "3. Three TV") != null }
        rule.find(multiscreen.requireView(), "3. Three TV")!!.performClick()
        // The chosen channel plays on the first of the multiscreen players.
        rule.waitFor("first screen playing") { multiscreen.players[0].isPlaying }
        assertEquals("Three TV", multiscreen.players[0].notification?.item?.name)
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitFor("main screen again") { (host.childFragmentManager.fragments.firstOrNull() as? MainFragment)?.view != null }
        // The main fragment and its view are fetched again, so the steps below act on what the
        // host shows now.
        main = host.childFragmentManager.fragments.first() as MainFragment
        root = main.requireView()
        // The sidebar is still open on return, and this back closes it.
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitFor("sidebar closed") { !root.findViewById<View>(R.id.rv_options).isShown }
        rule.waitFor("home sections again") { rule.find(root, "One TV") != null }

        // A channel item plays in the preview, a second press goes fullscreen with its programme.
        val card = rule.card(root, "One TV")
        card.requestFocus()
        // The first click on a channel card plays it in the windowed preview.
        card.performClick()
        rule.waitFor("preview playing") { main.mediaPlayer.isPlaying }
        assertEquals("One TV", (main.mediaPlayer as VideoPlayer).notification?.item?.name)
        // Going home and back: the channel plays on in the preview.
        rule.main.pause().resume()
        rule.waitFor("preview playing again") { main.mediaPlayer.isPlaying }
        // The preview view still has a surface change listener after resume.
        assertNotNull(root.findViewById<VideoView>(R.id.preview).onSurfaceChangedListener)
        // Two blend transformations that differ only in their mask file must give different keys.
        assertNotEquals(BlendTransformation(rule.app, "mask.webp", true).key(), BlendTransformation(rule.app, "other.webp", true).key())
        // A second click on the same card goes fullscreen, with an overlay showing the programme
        // on now and the channel's name.
        card.performClick()
        val preview = root.findViewById<View>(R.id.preview)
        rule.waitFor("fullscreen overlay") { rule.find(preview, "Morning Show") != null }
        assertTrue(rule.texts(preview).contains("One TV"))

        // Channel up and down go through the category's channels.
        preview.requestFocus()
        // Up moves to Two TV, the next channel of News, and channel down comes back to One TV.
        // Three TV, which is in Sports, is not reached.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        rule.waitFor("next channel") { rule.find(preview, "Two TV") != null }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN))
        rule.waitFor("previous channel") { rule.find(preview, "One TV") != null }

        // Back leaves fullscreen.
        activity.onBackPressedDispatcher.onBackPressed()
        // Leaving fullscreen removes the overlay's channel name from the preview.
        rule.waitFor("windowed preview") { rule.find(preview, "One TV") == null }

        // Live TV: its categories menu, and a category change reaches the channels screen; back returns home.
        rule.find(root, "Live TV")!!.performClick()
        rule.waitFor("channels") { rule.find(root, "3. Three TV") != null && rule.find(root, "Sports") != null }
        // The channels LiveData shown for News, kept so it can be checked after the category
        // changes.
        val shown = main.childFragmentManager.fragments.filterIsInstance<ChannelsFragment>().first().viewModel.channels
        // Position 2 of the menu list selects Sports, so only Three TV remains.
        root.findViewById<androidx.leanback.widget.VerticalGridView>(R.id.menuList).selectedPosition = 2
        rule.waitFor("sports channels") { rule.find(root, "3. Three TV") != null && rule.find(root, "1. One TV") == null }
        // The old list has no observers left after the switch.
        assertFalse(shown.hasObservers())
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitFor("home") { rule.find(root, "A Film") != null }

        // The sidebar's update option syncs again.
        val requests = rule.web.requestCount
        root.findViewById<View>(R.id.menuList).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        val options = root.findViewById<RecyclerView>(R.id.rv_options)
        rule.waitFor("sidebar") { options.isShown && options.childCount == 5 }
        // Option 0 starts the update, which shows its toast.
        options.getChildAt(0).performClick()
        rule.waitFor("update toast") { ShadowToast.getTextOfLatestToast() == "Update Started" }
        rule.waitFor("second sync") { rule.web.requestCount >= requests + 2 }

        // Back closes the sidebar, then asks before exiting.
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitFor("sidebar closed") { !options.isShown }
        // With the sidebar closed, back asks before exiting, and the positive button finishes the
        // activity.
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitFor("exit dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        rule.waitFor("exit") { activity.isFinishing }

        db.close()
    }
}
