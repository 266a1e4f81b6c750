/*
 * Robolectric tests for the TV guide and the recordings screen, run against a MockWebServer
 * dispatcher that serves the profile, the playlist, an XMLTV guide and two streams. Each test
 * opens an entry of the main screen and acts through views and long-click menus. It then checks
 * the Room databases, the shadow alarm and notification managers, and the requests the dispatcher
 * captured. RecordingService is never run by the framework here: its start intents wait in the
 * shadow application until runStartedServices hands them to one controller, so every action that
 * starts the service must be followed by that call before the test waits on the recordings table.
 * All times are whole minutes from now, so alarm triggers can be compared with ==.
 */
package com.welbera.androidiptv

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.recordinglist.RecordingsAdapter
import main.MainViewModel
import androidx.room.Room
import com.boxmasterqd.qd.R
import com.welbera.androidiptv.main.MainFragment
import com.welbera.androidiptv.player.local.LocalPlayerFragment
import com.welbera.dataprovider.local.DPDatabase
import com.welbera.epg.EPGViewer
import com.welbera.recording.RecordingService
import com.welbera.recording.db.RecDatabase
import com.welbera.recording.db.Recording
import androidx.paging.PagedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import androidx.fragment.app.FragmentFactory
import dialogs.ReportStreamDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** The TV guide and its channel menu, reminders, reports, and recordings with their service. */
@RunWith(RobolectricTestRunner::class)
class GuideAndRecordingsTest {
    @get:Rule
    val rule = AppRule()
    /**
     * Opens the same database file the app writes, so the test sees the app's rows. Main-thread
     * queries are allowed because the checks below query it synchronously. closeDb touches it, so
     * it is built during teardown at the latest.
     */
    private val db by lazy { Room.databaseBuilder(rule.app, DPDatabase::class.java, "iptv.db").allowMainThreadQueries().build() }
    /**
     * The recordings table, read only through recorded().
     */
    private val recordings by lazy { RecDatabase.getDatabase(rule.app).recordingDao() }
    private val minute = 60_000L
    /**
     * Rounded down to the start of the current minute, so 125,430 ms becomes 120,000. The guide's
     * times are written to the second, so an unrounded now would lose its milliseconds in the
     * XMLTV text. The alarm checks compare triggers with now + 20 minutes exactly and would then
     * miss.
     */
    private val now = System.currentTimeMillis() / minute * minute
    /**
     * A byte pattern of 0 to 250 that repeats, so index 251 is 0 again. Its period does not line
     * up with power-of-two buffer sizes, so a chunk that is lost, repeated or written out of order
     * changes the recorded file and assertArrayEquals fails.
     */
    private val stream = ByteArray(20_000) { (it % 251).toByte() }
    /**
     * Requests to the report endpoint, added by the dispatcher as they arrive and read by the
     * guide test.
     */
    private val reports = ArrayList<RecordedRequest>()

    @After
    fun closeDb() = db.close()

    /**
     * Builds a guide for two channels around now. One TV shows Morning Show from 10 minutes ago to
     * 20 minutes ahead, then Lunch until 80 minutes ahead; Two TV shows Quiz from 5 minutes ago.
     * Lunch's start, now + 20 minutes, is the trigger the reminder and recording alarms are
     * checked against.
     */
    private fun xmltv(): String {
        // The Z pattern writes the zone offset, so the times read back as the same instants
        // whatever zone the device is in.
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        fun programme(channel: String, title: String, start: Long, end: Long) =
            "<programme start=\"${format.format(Date(start))}\" stop=\"${format.format(Date(end))}\" channel=\"$channel\"><title>$title</title></programme>"
        return "<tv>" + programme("one.tv", "Morning Show", now - 10 * minute, now + 20 * minute) +
                programme("one.tv", "Lunch", now + 20 * minute, now + 80 * minute) +
                programme("two.tv", "Quiz", now - 5 * minute, now + 55 * minute) + "</tv>"
    }

    /**
     * Routes requests by path. Channel 10's stream is the 20,000-byte pattern sent at once, so a
     * recording of it ends. Channel 11 sends 100,000 bytes at 1,024 a second, about 98 seconds, so
     * its recordings are still running when the test stops them. The profile points the server at
     * this server's /tv, which brings the playlist, guide and stream requests back here; any other
     * path answers success false.
     */
    private val backend = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
            "/tv/live/john/pw/10.m3u8" -> MockResponse().setBody(Buffer().write(stream))
            // A stream that lasts: a kilobyte a second.
            "/tv/live/john/pw/11.m3u8" -> MockResponse().setBody(Buffer().write(ByteArray(100_000))).throttleBody(1024, 1, TimeUnit.SECONDS)
            else -> MockResponse().setBody(when (request.path) {
                "/api/profile" -> """{"success":true,"data":{"user":{"username":"john","password":"pw","status":"Active"},"server":{"url":"${rule.web.url("/tv")}"}}}"""
                "/tv/playlist/john/pw" -> """{"categories":[{"id":1,"name":"News","type":"live"}],"channels":[{"id":10,"number":1,"name":"One TV",
                    "channelId":"one.tv","categoryId":1},{"id":11,"number":2,"name":"Two TV","channelId":"two.tv","categoryId":1}],"movies":[],"series":[]}"""
                "/tv/xmltv/john/pw" -> xmltv()
                "/api/report" -> """{"success":true}""".also { reports.add(request) }
                else -> """{"success":false}"""
            })
        }
    }

    /**
     * Opens the main screen against this backend, then the named entry of its menu, and returns
     * the fragment with its root view.
     */
    private fun open(entry: String): Pair<MainFragment, View> {
        val main = rule.openMain(backend)
        rule.openEntry(main.requireView(), entry)
        return main to main.requireView()
    }

    /** The recordings, as the database holds them. */
    private fun recorded(): List<Recording> = runBlocking(Dispatchers.IO) {
        // Builds a PagedList straight from the DAO's data source factory, with both executors
        // running inline, so the first pages are loaded before build returns; filterNotNull drops
        // placeholders. Blocking on the IO dispatcher runs the query off the caller's thread while
        // still returning a plain list.
        PagedList.Builder(recordings.all().create(), 50).setNotifyExecutor { it.run() }.setFetchExecutor { it.run() }.build().filterNotNull()
    }

    /**
     * Fetched afresh on every use from the application's AlarmManager.
     */
    private val alarms get() = shadowOf(rule.app.getSystemService(AlarmManager::class.java))

    /** The recording service as the device runs it: one instance, for each intent started. */
    private var service: ServiceController<RecordingService>? = null
    /**
     * Drains the shadow application's queue of started services. generateSequence stops at the
     * first null, so each intent is taken once. The first intent builds and creates the service.
     * Every intent, that one included, then reaches onStartCommand on the same instance with flags
     * 0 and start id 1.
     */
    private fun runStartedServices() {
        generateSequence { shadowOf(rule.app).nextStartedService }.forEach { intent ->
            val controller = service ?: Robolectric.buildService(RecordingService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, 1)
        }
    }

    /** Fires the alarms due by that time, and runs what they start. */
    private fun fireAlarms(until: Long = System.currentTimeMillis()) {
        // Fires every alarm due at or before until. For example, fireAlarms(now + 20 minutes)
        // fires Lunch's reminder but nothing set for later, and the default fires what is due at
        // the current time. Services the alarms started are then run.
        alarms.scheduledAlarms.filter { it.triggerAtTime <= until }.forEach { alarms.fireAlarm(it) }
        runStartedServices()
    }

    /**
     * Long-clicks the guide to open the menu for the programme selected, then chooses the entry
     * with that text.
     */
    private fun guideMenu(guide: EPGViewer, entry: String) {
        guide.performLongClick()
        rule.choose(entry)
    }

    /**
     * The steps run in order on one screen. The selection is moved to Lunch before any menu entry,
     * so the reminder, the favourite's channel, the report and the scheduled recording all concern
     * Lunch on One TV.
     */
    @Test
    fun theGuidesProgrammesAroundNowAndEachChannelMenuEntry() {
        val (main, root) = open("TV Guide")
        fun title() = root.findViewById<TextView>(R.id.programTitle)?.text
        // The categories menu chooses its first category a moment later: the guide loads again.
        rule.waitFor("category") { ViewModelProvider(main)[MainViewModel::class.java].selectedMenu.value != null }
        // Once the category has triggered the reload, this wait only lets 1.5 seconds pass, so the
        // title check below reads the reloaded guide rather than the first one.
        val asked = System.currentTimeMillis()
        rule.waitFor("the guide of that category") { System.currentTimeMillis() - asked > 1500 }
        // At now, One TV, channel number 1, airs Morning Show, which began 10 minutes ago.
        rule.waitFor("the programme on now") { title() == "Morning Show" }
        assertEquals("One TV", root.findViewById<TextView>(R.id.channelName).text)
        val guide = root.findViewById<EPGViewer>(R.id.programGuide)
        // Down moves to Two TV, whose programme on now is Quiz.
        guide.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals("Quiz", title())
        // Up returns to One TV, and right moves to its next programme, Lunch.
        guide.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        guide.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals("Lunch", title())

        // A reminder: stored, its alarm set for the start, shown when it fires.
        guideMenu(guide, "Set Reminder")
        // The reminder is read back from the app's database by its title.
        rule.waitFor("reminder") { db.reminderDao().getSchedulables().any { it.title == "Lunch" } }
        assertTrue(ShadowToast.showedToast("Reminder set successfully"))
        // The trigger must equal Lunch's start to the millisecond, which the minute-aligned now
        // makes possible.
        rule.waitFor("reminder alarm") { alarms.scheduledAlarms.any { it.triggerAtTime == now + 20 * minute } }
        // Fires only the alarms due by Lunch's start, the reminder's among them.
        fireAlarms(now + 20 * minute)
        val notifications = shadowOf(rule.app.getSystemService(NotificationManager::class.java))
        // The reminder's notification carries the programme title as its title extra.
        rule.waitFor("reminder shown") { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Lunch" } }

        guideMenu(guide, "Add to Favorite")
        // The favourite is stored under type live and id 10, One TV's id in the playlist.
        rule.waitFor("favourite") { db.favoriteDao().isFavorite("live", 10) }

        guideMenu(guide, "Report")
        rule.waitFor("report dialog") { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.edtProblem) != null }
        val report = ShadowDialog.getLatestDialog()
        // The framework can make the dialog again, as it does when the activity is re-created.
        assertNotNull(FragmentFactory().instantiate(rule.app.classLoader, ReportStreamDialogFragment::class.java.name))
        report.findViewById<EditText>(R.id.edtProblem).setText("No sound")
        report.findViewById<View>(R.id.btnSubmit).performClick()
        rule.waitFor("report sent") { reports.isNotEmpty() }
        // The report's data field, passed through decrypt, holds One TV's id, the type Live and
        // the text typed into the dialog.
        assertEquals("""{"id":10,"type":"Live","message":"No sound"}""", decrypt(reports[0].field("data")))

        // Recording the programme: the service stores it and sets its alarm; then it is cancelled.
        guideMenu(guide, "Schedule Recording")
        // The menu entry only starts the service; this call delivers its intent.
        runStartedServices()
        // Exactly one row, in status scheduled. singleOrNull gives null while there are none or
        // several, so the wait goes on.
        rule.waitFor("scheduled") { recorded().singleOrNull()?.status == "scheduled" }
        val scheduled = recorded().single()
        assertEquals("Lunch", scheduled.title)
        // The URL is One TV's stream on the server the profile named.
        assertTrue(scheduled.url.endsWith("/tv/live/john/pw/10.m3u8"))
        // The alarm is set for Lunch's start, and its PendingIntent starts a foreground service.
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime == now + 20 * minute && it.operation?.isForegroundService == true })
        guideMenu(guide, "Cancel Recording")
        // The cancel intent goes to the same service instance, which removes the row.
        runStartedServices()
        rule.waitFor("cancelled") { recorded().isEmpty() }

        // The test clip records now; a completed recording plays from the menu.
        guideMenu(guide, "Record Test Clip")
        runStartedServices()
        rule.waitFor("clip scheduled") { recorded().singleOrNull()?.status == "scheduled" }
        // With the current time, this fires the clip's alarm, which is due at once, and runs the
        // service that alarm starts.
        fireAlarms()
        // The clip completes because channel 10's stream ends after its 20,000 bytes.
        rule.waitFor("clip recorded") { recorded().singleOrNull()?.status == "completed" }
        val clip = recorded().single()
        // The file must hold the stream byte for byte.
        assertArrayEquals(stream, File(clip.path).readBytes())
        // The stored duration is one minute, 60 seconds, whatever the stream's own length.
        assertEquals(TimeUnit.MINUTES.toSeconds(1), clip.duration)

        // Fullscreen: the channel chosen in the guide plays, then fills the screen.
        guide.performClick()
        // A click plays the selected channel in the preview. The wait checks both that it plays
        // and that its item is One TV.
        rule.waitFor("preview") { main.mediaPlayer.isPlaying && main.mediaPlayer.notification?.item?.name == "One TV" }
        guideMenu(guide, "Go to fullscreen")
        // Fullscreen shows the channel's name inside the preview view.
        rule.waitFor("fullscreen") { rule.find(root.findViewById(R.id.preview), "One TV") != null }
    }

    /**
     * Three recordings run at once through the service, which is started directly with schedule
     * intents. Two are stopped from the list's menu, one saving its file and one deleting it, and
     * the completed one is played and then deleted. The recording folder picker is then checked
     * twice: once choosing a subfolder, and once climbing past the root.
     */
    @Test
    fun recordingsStoppedWithAndWithoutDeletePlayedDeletedAndTheirFolderChosen() {
        val (main, root) = open("Recordings")
        // The recordings' files go under the app's files directory, which is created here so the
        // paths exist.
        val folder = File(rule.app.filesDir, "rec").apply { mkdirs() }
        // A recording of a short stream and two of a lasting one, from now.
        for ((id, channel) in listOf(1 to 10, 2 to 11, 3 to 11)) {
            rule.app.startService(Intent(rule.app, RecordingService::class.java).setAction(RecordingService.ACTION_SCHEDULE)
                .putExtra("id", id).putExtra("title", "Show $id").putExtra("url", rule.web.url("/tv/live/john/pw/$channel.m3u8").toString())
                .putExtra("path", File(folder, "$id.ts").path).putExtra("duration", 600L).putExtra("start", System.currentTimeMillis()))
        }
        // The three schedule intents are delivered to one service instance.
        runStartedServices()
        rule.waitFor("scheduled") { recorded().count { it.status == "scheduled" } == 3 }
        fireAlarms()
        fun status(id: Int) = recorded().firstOrNull { it.id == id }?.status
        // Channel 10's short stream lets recording 1 finish, while the throttled stream keeps 2
        // and 3 running.
        rule.waitFor("recording") { status(1) == "completed" && status(2) == "running" && status(3) == "running" }
        assertArrayEquals(stream, File(folder, "1.ts").readBytes())

        /** The row of that recording, once the list shows it in that state. */
        fun row(title: String, status: String): View {
            // Set inside the wait's condition, which needs both the adapter's row in the wanted
            // status and a view bound for it.
            var found: View? = null
            rule.waitFor("row $title $status") {
                val list = main.view?.findViewById<RecyclerView>(R.id.recyclerView)
                // Row views are TextViews whose text ends with the recording's title; the cast
                // assumes every child is one.
                found = (0 until (list?.childCount ?: 0)).map { list!!.getChildAt(it) }.firstOrNull { (it as TextView).text.endsWith(title) }
                (list?.adapter as? RecordingsAdapter)?.currentList?.any { it?.title == title && it.status == status } == true && found != null
            }
            // Non-null here, since the wait returns only once its condition has found the view.
            return found!!
        }
        row("Show 2", "running").performLongClick()
        rule.choose("Stop And Save")
        // Stop And Save reaches the service only through this call.
        runStartedServices()
        rule.waitFor("saved") { status(2) == "completed" }
        // The part recorded so far is kept, so the file has bytes.
        assertTrue(File(folder, "2.ts").length() > 0)
        row("Show 3", "running").performLongClick()
        rule.choose("Stop And Delete")
        runStartedServices()
        // Stop And Delete removes the row and its file.
        rule.waitFor("deleted") { status(3) == null }
        assertFalse(File(folder, "3.ts").exists())

        // A completed recording plays in the local player; Delete removes it and its file.
        row("Show 1", "completed").performClick()
        val activity = main.requireActivity()
        rule.waitFor("local player") { (rule.top(activity) as? LocalPlayerFragment)?.mediaPlayer?.isPlaying == true }
        // The player's item URL is the file's path, not a stream URL.
        assertEquals(File(folder, "1.ts").path, (rule.top(activity) as LocalPlayerFragment).mediaPlayer.notification?.item?.url)
        activity.onBackPressedDispatcher.onBackPressed()
        // Back returns to the main fragment with its view.
        rule.waitFor("recordings again") { (rule.top(activity) as? MainFragment)?.view != null }
        row("Show 1", "completed").performLongClick()
        rule.choose("Delete")
        // Delete takes effect without runStartedServices being called, and both the row and the
        // file must go.
        rule.waitFor("removed") { status(1) == null && !File(folder, "1.ts").exists() }

        // The recording folder: the picker opens at the folder kept and stores the one chosen.
        rule.settings.recordingPath = folder.path
        File(folder, "Sports").mkdirs()
        rule.openEntry((rule.top(activity) as MainFragment).requireView(), "Recording Folder")
        rule.waitFor("picker") { ShadowDialog.getLatestDialog()?.let { rule.find(it.window!!.decorView, "Sports") } != null }
        val picker = ShadowDialog.getLatestDialog().window!!.decorView
        // The Sports card steps into that folder, and select stores the folder now shown.
        rule.card(picker, "Sports").performClick()
        picker.findViewById<View>(R.id.selectButton).performClick()
        assertEquals(File(folder, "Sports").path, rule.settings.recordingPath)

        // Past the filesystem root, select keeps the folder.
        val first = ShadowDialog.getLatestDialog()
        rule.openEntry((rule.top(activity) as MainFragment).requireView(), "Recording Folder")
        rule.waitFor("picker again") { ShadowDialog.getLatestDialog().let { it !== first && it.isShowing } }
        val again = ShadowDialog.getLatestDialog().window!!.decorView
        // A path with n separators needs n parent steps to reach the root; the one extra press
        // tries to go above it.
        repeat(File(folder, "Sports").path.count { it == '/' } + 1) { again.findViewById<View>(R.id.parentButton).performClick() }
        again.findViewById<View>(R.id.selectButton).performClick()
        assertEquals(File(folder, "Sports").path, rule.settings.recordingPath)
    }
}
