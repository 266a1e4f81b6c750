package com.welbera.androidiptv

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.boxmasterqd.qd.R
import com.welbera.androidiptv.app.main.MainActivity
import app.multiscreen.MultiscreenFragment
import com.welbera.androidiptv.main.MainFragment
import com.welbera.dataprovider.local.DPDatabase
import com.welbera.dataprovider.models.AccessToken
import com.welbera.dataprovider.models.Server
import com.welbera.dataprovider.models.User
import notifications.NotificationManager2
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val rule = AppRule()

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun xmltv(): String {
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val now = System.currentTimeMillis()
        return "<tv><programme start=\"${format.format(Date(now - 600_000))}\" stop=\"${format.format(Date(now + 600_000))}\" " +
                "channel=\"one.tv\"><title>Morning Show</title><desc>Talk</desc></programme></tv>"
    }

    private val backend = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().setBody(when (request.path) {
            "/api/profile" -> """{"success":true,"data":{"user":{"username":"john","password":"pw","status":"Active"},"server":{"url":"${rule.web.url("/tv")}"}}}"""
            "/api/sections/app1" -> """{"success":true,"data":[{"id":1,"name":"Featured","type":1}]}"""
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
        rule.web.dispatcher = backend
        // The TV's network reaches the internet, and streams play for an hour.
        val connectivity = rule.app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        rule.settings.apply {
            config = com.welbera.dataprovider.models.UserConfig(id = 1, name = "Box")
            token = AccessToken().apply { accessToken = "tok" }
            user = User(1, "john", "pw", "Active")
            server = Server(rule.web.url("/tv").toString())
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = activity.supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment
        rule.waitFor("main screen") { host.childFragmentManager.fragments.firstOrNull() is MainFragment }
        var main = host.childFragmentManager.fragments.first() as MainFragment
        var root = main.requireView()

        // The sidebar's options, the clock, the menu and the home sections from the server
        assertEquals(5, root.findViewById<RecyclerView>(R.id.rv_options).adapter?.itemCount)
        assertTrue(root.findViewById<TextView>(R.id.time).text.matches(Regex("\\d\\d:\\d\\d [AP]M")))
        rule.waitFor("home sections") { find(root, "One TV") != null }
        assertTrue(texts(root).containsAll(listOf("Home", "Featured", "A Film")))

        // The playlist sync that the main screen starts fills the database.
        val db = Room.databaseBuilder(rule.app, DPDatabase::class.java, "iptv.db").allowMainThreadQueries().build()
        rule.waitFor("playlist synced") { db.channelDao().getChannelsByIds(intArrayOf(10, 11)).size == 2 }

        // The sidebar's multiscreen option: a category's channel plays on the first screen; back returns.
        root.findViewById<View>(R.id.menuList).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        rule.waitFor("sidebar") { root.findViewById<RecyclerView>(R.id.rv_options).childCount == 5 }
        root.findViewById<RecyclerView>(R.id.rv_options).getChildAt(3).performClick()
        rule.waitFor("multiscreen") { host.childFragmentManager.fragments.firstOrNull() is MultiscreenFragment }
        val multiscreen = host.childFragmentManager.fragments.first() as MultiscreenFragment
        rule.waitFor("categories") { multiscreen.view?.let { find(it, "Sports") } != null }
        find(multiscreen.requireView(), "Sports")!!.performClick()
        rule.waitFor("channels of the category") { find(multiscreen.requireView(), "3. Three TV") != null }
        find(multiscreen.requireView(), "3. Three TV")!!.performClick()
        rule.waitFor("first screen playing") { multiscreen.players[0].isPlaying }
        assertEquals("Three TV", multiscreen.players[0].notification?.item?.name)
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitFor("main screen again") { (host.childFragmentManager.fragments.firstOrNull() as? MainFragment)?.view != null }
        main = host.childFragmentManager.fragments.first() as MainFragment
        root = main.requireView()
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitFor("sidebar closed") { !root.findViewById<View>(R.id.rv_options).isShown }
        rule.waitFor("home sections again") { find(root, "One TV") != null }

        // A channel item plays in the preview, a second press goes fullscreen with its programme.
        val card = generateSequence(find(root, "One TV")) { it.parent as? View }.first { it.hasOnClickListeners() }
        card.requestFocus()
        card.performClick()
        rule.waitFor("preview playing") { main.mediaPlayer.isPlaying }
        assertEquals("One TV", (main.mediaPlayer as NotificationManager2).notification?.item?.name)
        card.performClick()
        val preview = root.findViewById<View>(R.id.preview)
        rule.waitFor("fullscreen overlay") { find(preview, "Morning Show") != null }
        assertTrue(texts(preview).contains("One TV"))

        // Channel up and down go through the category's channels.
        preview.requestFocus()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        rule.waitFor("next channel") { find(preview, "Two TV") != null }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN))
        rule.waitFor("previous channel") { find(preview, "One TV") != null }

        // Back leaves fullscreen.
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitFor("windowed preview") { find(preview, "One TV") == null }

        // Live TV: its categories menu, and a category change reaches the channels screen; back returns home.
        find(root, "Live TV")!!.performClick()
        rule.waitFor("channels") { find(root, "3. Three TV") != null && find(root, "Sports") != null }
        root.findViewById<androidx.leanback.widget.VerticalGridView>(R.id.menuList).selectedPosition = 2
        rule.waitFor("sports channels") { find(root, "3. Three TV") != null && find(root, "1. One TV") == null }
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitFor("home") { find(root, "A Film") != null }

        // The sidebar's update option syncs again.
        val requests = rule.web.requestCount
        root.findViewById<View>(R.id.menuList).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        val options = root.findViewById<RecyclerView>(R.id.rv_options)
        rule.waitFor("sidebar") { options.isShown && options.childCount == 5 }
        options.getChildAt(0).performClick()
        rule.waitFor("update toast") { ShadowToast.getTextOfLatestToast() == "Update Started" }
        rule.waitFor("second sync") { rule.web.requestCount >= requests + 2 }

        // Back closes the sidebar, then asks before exiting.
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitFor("sidebar closed") { !options.isShown }
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitFor("exit dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        rule.waitFor("exit") { activity.isFinishing }

        db.close()
    }
}
