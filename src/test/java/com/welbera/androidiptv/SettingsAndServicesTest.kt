/*
 * Robolectric tests for the app's settings entries and background services: themes, the speed
 * test, parental locks, sports events, messages, MQTT push and connectivity changes. One
 * MockWebServer dispatcher records every request and answers by path. Each test opens the main
 * screen with it, writing any settings it needs first. The checks look at views and dialogs, the
 * Room database and the recorded requests. For push, they use a real MQTT broker process started
 * on a free port.
 */
package com.welbera.androidiptv

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.BaseGridView
import androidx.room.Room
import app.storage.Shelf
import com.boxmasterqd.qd.R
import com.welbera.androidiptv.main.MainFragment
import com.welbera.dataprovider.local.DPDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/** Themes, the speed test, parental control, sports events, messages, push notifications and connectivity. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndServicesTest {
    @get:Rule
    val rule = AppRule()
    /**
     * The app's database file, opened on first use and closed after each test, with main-thread
     * queries allowed for the checks that read it directly.
     */
    private val db by lazy { Room.databaseBuilder(rule.app, DPDatabase::class.java, "iptv.db").allowMainThreadQueries().build() }
    /**
     * Copy-on-write because the dispatcher adds from the server's thread while the test reads the
     * list.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Today's date in yyyy-MM-dd form, used in the event paths and in the dates and times the
     * backend returns for them.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    @After
    fun closeDb() = db.close()

    /**
     * The theme zip, built from this XML by themeZip, sets white to #FFEEDD and accent to #00FF00
     * and leaves primary out. The download endpoint serves 2 shl 20 zero bytes, which is
     * 2,097,152. The messages endpoint answers a POST with the sent message and any other method
     * with the welcome list.
     */
    private val backend = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            // Every request is kept, including those of the speed test, so the tests can count
            // them.
            requests.add(request)
            // The speed test asks for its absolute URL.
            return when (request.requestUrl?.encodedPath) {
                "/themes/sunset.zip" -> MockResponse().setBody(themeZip("""<theme version="1"><drawable><item name="logo" type="svg">logo.svg</item></drawable><color><item name="white">#FFEEDD</item>
                    <item name="accent">#00FF00</item></color><preview><item>one.png</item></preview></theme>"""))
                "/speed/down" -> MockResponse().setBody(Buffer().write(ByteArray(2 shl 20)))
                else -> MockResponse().setBody(when (request.requestUrl?.encodedPath) {
                    "/api/profile" -> """{"success":true,"data":{"user":{"username":"john","password":"pw","status":"Active"},"server":{"url":"${rule.web.url("/tv")}"}}}"""
                    "/tv/playlist/john/pw" -> """{"categories":[{"id":1,"name":"News","type":"live"},{"id":4,"name":"Drama","type":"movie"},
                        {"id":5,"name":"Comedy","type":"movie"}],"channels":[{"id":10,"number":1,"name":"One TV","categoryId":1}],"movies":[],"series":[]}"""
                    "/tv/xmltv/john/pw" -> "<tv></tv>"
                    "/api/themes/app1" -> """{"success":true,"data":[{"id":2,"name":"Sunset","backgroundUrl":"","thumbnailUrl":"","description":"Warm",
                        "downloadUrl":"${rule.web.url("/themes/sunset.zip")}"}]}"""
                    "/api/events/categories" -> """{"success":true,"data":[{"id":1,"name":"Football"}]}"""
                    "/api/events/dates/1" -> """{"success":true,"data":["$today 00:00:00"]}"""
                    "/api/events/on/$today/1" -> """{"success":true,"data":[{"id":1,"title":"City vs United","description":"League",
                        "startTime":"$today 20:00:00","endTime":"$today 22:00:00","channelIds":[10]}]}"""
                    "/api/messages" -> if (request.method == "POST") """{"success":true,"data":{"id":2,"message":"Hello","fromUser":true}}"""
                        else """{"success":true,"data":[{"id":1,"message":"Welcome","fromUser":false}]}"""
                    "/speed/up" -> "ok"
                    else -> """{"success":false}"""
                })
            }
        }
    }

    /**
     * Opens the main screen against this backend.
     */
    private fun start() = rule.openMain(backend)

    /**
     * Writes a value under that key in the settings preferences through Shelf. The tests call it
     * before start, so the value is already there when the app starts.
     */
    private fun store(key: String, value: String) = Shelf(rule.app.getSharedPreferences("settings", Context.MODE_PRIVATE)).entry(key).store(value)

    @Test
    fun anAppliedThemeRecoloursTheScreens() {
        val main = start()
        val clock = main.requireView().findViewById<TextView>(R.id.time)
        // Before any theme is applied, the clock is white.
        assertEquals(Color.WHITE, clock.currentTextColor)
        rule.openEntry(main.requireView(), "Themes")
        rule.waitFor("themes") { rule.find(main.requireView(), "Sunset") != null }
        rule.card(main.requireView(), "Sunset").performClick()
        // Choosing a theme shows its preview dialog with a confirm button.
        rule.waitFor("preview") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.confirmButton)?.isShown == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirmButton).performClick()

        // The activity comes back with the theme's colours: in views the layouts colour and in what code colours.
        rule.waitFor("themed main screen") {
            (rule.top(rule.activity) as? MainFragment)?.view?.findViewById<TextView>(R.id.time)?.currentTextColor == Color.parseColor("#FFEEDD")
        }
        // Read after the wait, so this is the activity that came back with the theme.
        val activity = rule.activity
        // #00FF00 is full green, so accent equals Color.GREEN.
        assertEquals(Color.GREEN, activity.getColor(R.color.accent))
        // What the theme leaves out keeps the bundled value, and the buttons' text keeps its states.
        assertEquals(rule.app.getColor(R.color.primary), activity.getColor(R.color.primary))
        // The focused colour and the default colour stay two distinct values.
        assertEquals(2, activity.getColorStateList(R.color.button_text_color).let { listOf(it.getColorForState(intArrayOf(android.R.attr.state_focused), 0), it.defaultColor) }.distinct().size)

        // A preview that is showing when the activity is re-created shows again.
        rule.openEntry((rule.top(activity) as MainFragment).requireView(), "Themes")
        rule.waitFor("themes again") { rule.find((rule.top(rule.activity) as MainFragment).requireView(), "Sunset") != null }
        rule.card((rule.top(rule.activity) as MainFragment).requireView(), "Sunset").performClick()
        rule.waitFor("preview again") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.confirmButton)?.isShown == true }
        // Re-creates the activity while the preview dialog is showing; the looper then runs two
        // seconds of queued work.
        rule.main.recreate()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        // The restored dialog shows the theme's name as its title.
        rule.waitFor("restored preview") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.titleText)?.text == "Sunset" }
    }

    @Test
    fun theSpeedTestPingsDownloadsAndUploads() {
        // The ping host and both URLs point at the mock server and are stored before start.
        store("ping_host", "localhost:${rule.web.port}")
        store("speedtest_download_url", rule.web.url("/speed/down").toString())
        store("speedtest_upload_url", rule.web.url("/speed/up").toString())
        val main = start()
        rule.openEntry(main.requireView(), "Speed Test")
        fun text(id: Int) = ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text?.toString().orEmpty()
        // Upload is the last phase, so a result in Mb/s means all three phases have run.
        rule.waitFor("three phases") { text(R.id.uploadText).endsWith("Mb/s") }
        assertTrue(text(R.id.pingText).matches(Regex("Ping Time\n[0-9.]+ ms")))
        assertTrue(text(R.id.downloadText).matches(Regex("Download Speed\n[0-9.]+ Mb/s")))
        // The upload is a POST whose path ends in /speed/up, whatever comes before it.
        assertTrue(requests.any { it.requestLine.matches(Regex("POST \\S*/speed/up .*")) })

        // A dialog re-created with the activity shows the results, and tests no more.
        fun tests() = requests.count { it.requestUrl?.encodedPath?.startsWith("/speed/") == true }
        // The speed requests made so far, compared again after re-creation.
        val tests = tests()
        rule.main.recreate()
        // Also requires a new activity, so the results come from the re-created dialog.
        rule.waitFor("results again") { text(R.id.uploadText).endsWith("Mb/s") && rule.activity != main.activity }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        // After half a second and an idle looper, there are no further speed requests.
        assertEquals(tests, tests())
    }

    @Test
    fun aLockedCategoryLeavesTheMenuOnceAPinIsSet() {
        val main = start()
        // The parental entry for movies lists the movie categories, Drama and Comedy.
        rule.openEntry(main.requireView(), "Parental: Movies")
        rule.waitFor("movie categories") { ShadowDialog.getLatestDialog()?.let { rule.find(it.window!!.decorView, "Drama") } != null }
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        // The text's parent is the row, and long-clicking the row locks the category.
        val drama = rule.find(dialog, "Drama")!!.parent as View
        drama.performLongClick()
        // The lock is read back from the category table.
        rule.waitFor("locked") { runBlocking { db.categoryDao().getAll().first() }.single { it.name == "Drama" }.locked }
        // The row then shows a lock icon.
        rule.waitFor("lock shown") { (rule.find(dialog, "Drama")!!.parent as View).findViewById<ImageView>(R.id.lockIcon).drawable != null }
        ShadowDialog.getLatestDialog().dismiss()

        // Without a PIN a locked category still shows; with one it is hidden.
        rule.openEntry(main.requireView(), "Movies")
        rule.waitFor("menu with the locked category") { rule.find(main.requireView(), "Drama") != null }
        // The PIN is set directly in the settings; going back and reopening Movies rebuilds the
        // menu without Drama.
        rule.app.appComponent.settings().parentalPin = "1234"
        main.requireActivity().onBackPressedDispatcher.onBackPressed()
        rule.openEntry(main.requireView(), "Movies")
        rule.waitFor("menu without it") { rule.find(main.requireView(), "Comedy") != null && rule.find(main.requireView(), "Drama") == null }
    }

    @Test
    fun aDaysSportsEventsInTheirRowAndTheirChannel() {
        val main = start()
        rule.openEntry(main.requireView(), "Sports")
        // The row of today's events is titled with the date in the device locale's EEE, MMM d
        // form.
        rule.waitFor("the day's row") { rule.find(main.requireView(), SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(Date())) != null }
        val row = main.requireView().findViewById<BaseGridView>(R.id.rowList)
        // The backend returns one event for today.
        rule.waitFor("event") { row.childCount == 1 }
        row.getChildAt(0).requestFocus()
        // Focusing the event shows its title in the details.
        rule.waitFor("details") { rule.find(main.requireView(), "City vs United") != null }
        row.getChildAt(0).performClick()
        // Clicking it plays its channel, id 10, which is One TV.
        rule.waitFor("its channel") { main.mediaPlayer.isPlaying && main.mediaPlayer.notification?.item?.name == "One TV" }
    }

    @Test
    fun aMessageSentAndTheMessagesMarkedRead() {
        val main = start()
        // Left opens the sidebar, and option 1 opens the chat dialog with the welcome message.
        main.requireView().findViewById<View>(R.id.menuList).dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_LEFT))
        val options = main.requireView().findViewById<BaseGridView>(R.id.rv_options)
        rule.waitFor("sidebar") { options.isShown && options.childCount == 5 }
        options.getChildAt(1).performClick()
        rule.waitFor("chat") { ShadowDialog.getLatestDialog()?.let { rule.find(it.window!!.decorView, "Welcome") } != null }
        val chat = ShadowDialog.getLatestDialog().window!!.decorView
        // The input field has focus when the chat opens.
        assertTrue(chat.findViewById<EditText>(R.id.message_input).isFocused)
        // Opening the chat marks all messages read with one request.
        rule.waitFor("marked read") { requests.any { it.path == "/api/messages/all/read" } }
        chat.findViewById<EditText>(R.id.message_input).setText("Hello")
        chat.findViewById<View>(R.id.message_send).performClick()
        rule.waitFor("sent") { rule.find(chat, "Hello") != null }
        // The POST's data field, passed through decrypt, is the text that was sent.
        assertEquals("Hello", decrypt(requests.first { it.path == "/api/messages" && it.method == "POST" }.field("data")))
    }

    @Test
    fun pushedNoticesShowTheirDialogAndANewMessageItsToast() {
        // Asks the system for a free port and releases it at once, so the broker can bind it.
        val port = ServerSocket(0).use { it.localPort }
        // Starts an MQTT broker process on that port; the half-second sleep below gives it time to
        // listen.
        val broker = ProcessBuilder(listOf("/usr/sbin/mosquitto", "-p", "$port")).redirectErrorStream(true).start()
        try {
            Thread.sleep(500)
            // The app's push client is pointed at this broker before start.
            store("mqtt_url", "tcp://localhost:$port")
            val main = start()
            MqttClient("tcp://localhost:$port", "test", MemoryPersistence()).run {
                connect()
                // Sent with QoS 1 and retained, so the broker keeps it for the app even if the app
                // subscribes after this publish.
                publish("notices", """{"title":"Tonight","message":"The final at 8"}""".toByteArray(), 1, true)
                rule.waitFor("notice") { ShadowDialog.getLatestDialog()?.let { rule.find(it.window!!.decorView, "The final at 8") } != null }
                // A message that is not JSON is passed over.
                publish("messages/john", "hello".toByteArray(), 1, false)
                // After the non-JSON message, a JSON one on the same topic shows the new-message
                // toast.
                publish("messages/john", """{"title":"Message","message":"A reply"}""".toByteArray(), 1, false)
                disconnect()
            }
            rule.waitFor("new message") { ShadowToast.showedToast("You have received a new message") }
            assertNotNull(main.view)
            // Leaving the app lets go of the push service.
            rule.main.pause().stop().destroy()
            assertTrue(shadowOf(rule.app).boundServiceConnections.isEmpty())
        } finally {
            // The broker process is stopped even when a step fails.
            broker.destroy()
        }
    }

    @Test
    fun goingOfflineAndBackOnlineIsToldToTheUser() {
        start()
        val connectivity = rule.app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        val callbacks = shadowOf(connectivity).networkCallbacks
        // The active network loses its capabilities, and every registered callback hears that it
        // is lost, which shows the offline toast; onAvailable then shows the back-online toast.
        shadowOf(connectivity).setNetworkCapabilities(network, null)
        callbacks.forEach { it.onLost(network) }
        rule.waitFor("offline") { ShadowToast.getTextOfLatestToast() == "No internet connection" }
        callbacks.forEach { it.onAvailable(network) }
        rule.waitFor("online") { ShadowToast.getTextOfLatestToast() == "Back online" }
    }
}
