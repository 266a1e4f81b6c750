/*
 * Runs the whole app under Robolectric against a MockWebServer. The top-level helpers read
 * encrypted form fields and build theme archives, and the rule points the app's api_url at the
 * server before each test. Tests call signIn or openMain first, then drive the UI with openEntry,
 * choose and card, which search the view tree by visible text. Background work runs on real
 * threads, so UI checks poll through waitFor, which advances the main looper until a condition
 * holds or ten seconds pass.
 */
package com.welbera.androidiptv

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import org.eclipse.paho.android.service.MqttService
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.leanback.widget.BaseGridView
import androidx.navigation.fragment.NavHostFragment
import app.navigation.MainMenuFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentFactory
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import app.storage.Shelf
import com.boxmasterqd.qd.R
import com.welbera.androidiptv.app.IPTVApplication
import com.welbera.androidiptv.app.main.MainActivity
import com.welbera.androidiptv.main.MainFragment
import com.welbera.dataprovider.models.AccessToken
import com.welbera.dataprovider.models.Server
import com.welbera.dataprovider.models.User
import com.welbera.dataprovider.models.UserConfig
import com.welbera.recording.db.RecDatabase
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** What the app encrypted with its key. */
fun decrypt(text: String): String {
    // The first 16 bytes are the CBC IV and the rest is the ciphertext. The key is the bytes of
    // AppDirs.key, so this reverses what the app encrypted with that key.
    val bytes = java.util.Base64.getDecoder().decode(text)
    val cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(javax.crypto.Cipher.DECRYPT_MODE, javax.crypto.spec.SecretKeySpec(app.core.AppDirs.key.toByteArray(), "AES"),
        javax.crypto.spec.IvParameterSpec(bytes, 0, 16))
    // The plain bytes are turned into text with the platform default charset.
    return String(cipher.doFinal(bytes, 16, bytes.size - 16))
}

/** A form field of the request. */
fun RecordedRequest.field(name: String): String = body.readUtf8().split("&")
    .map { it.split("=", limit = 2) }.first { it[0] == name }[1].let { java.net.URLDecoder.decode(it, "UTF-8") }

/** A theme's zip: its manifest. */
fun themeZip(manifest: String): okio.Buffer {
    // Writes a single manifest.xml entry. Closing the zip through use finishes the archive before
    // its bytes are copied into a Buffer that MockResponse.setBody takes.
    val bytes = java.io.ByteArrayOutputStream()
    java.util.zip.ZipOutputStream(bytes).use {
        it.putNextEntry(java.util.zip.ZipEntry("manifest.xml"))
        it.write(manifest.toByteArray())
    }
    return okio.Buffer().write(bytes.toByteArray())
}

/** The app under Robolectric against a MockWebServer that the api_url setting points at. */
class AppRule : ExternalResource() {
    val web = MockWebServer()
    /**
     * This is a cast, so it throws unless Robolectric built the app's own application class.
     */
    val app: IPTVApplication get() = RuntimeEnvironment.getApplication() as IPTVApplication
    /**
     * Looked up through the app's component on every access, so it always reflects the current
     * application.
     */
    val settings get() = app.appComponent.settings()

    override fun before() {
        web.start()
        // Each test's app gets its own WorkManager and network tracking, not those of an earlier test's app.
        for ((type, field) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
                Trackers::class.java to "sInstance", RecDatabase::class.java to "instance")) {
            // Clears these static singletons so that the next getInstance builds new ones for this
            // test's application.
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // A TV: no touch screen, the remote's keys move the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // Writes to the same settings preferences file that SettingsStore reads, so the app's API
        // calls go to the mock server.
        val shelf = Shelf(app.getSharedPreferences("settings", Context.MODE_PRIVATE))
        shelf.entry("api_url").store(web.url("/").toString())
        // No broker here unless a test starts one.
        shelf.entry("mqtt_url").store("tcp://localhost:1")
        // The device binds the push notifications' service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MqttService::class.java),
            Robolectric.buildService(MqttService::class.java).create().get().onBind(Intent()))
    }

    /**
     * Runs after every test, even a failed one, so the server's port is released.
     */
    override fun after() = web.shutdown()

    /**
     * Enqueue works only with the default queue dispatcher, so it cannot be combined with the
     * backend that openMain installs.
     */
    fun answer(json: String, code: Int = 200) = web.enqueue(MockResponse().setResponseCode(code).setBody(json))

    /** Runs the main looper, giving the app's background threads time, until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // Each round runs 50 ms of looper time, then sleeps 20 ms of real time so the background
        // threads can progress, for at most 10 seconds of real time.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(20)
        }
        // Names the awaited condition so a timeout shows which step stalled.
        throw AssertionError("Timed out waiting for $what")
    }

    /** The texts on the view and its children. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The view that shows exactly that text. */
    fun find(view: View, text: String): View? = when {
        // Searches depth first and returns the first match in child order.
        view is TextView && view.text == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** The clickable view (a card, a row) that shows the text. */
    fun card(view: View, text: String): View = generateSequence(find(view, text)) { it.parent as? View }.first { it.hasOnClickListeners() }

    /** A signed-in user on a TV whose network reaches the internet, and streams that play for that long. */
    fun signIn(streamLength: Int = 3_600_000) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Marks the active network as reaching the internet and validated, so the app's
        // connectivity checks see a usable network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Callbacks registered earlier hear that the network is available, then the looper runs
        // what they posted.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        shadowOf(Looper.getMainLooper()).idle()
        // Every shadow media player reports this duration in milliseconds, one hour by default, at
        // position 0.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(streamLength, 0) }
        // Stores a config, token, user and server so the app starts signed in. The server is /tv
        // on the mock server, where sync requests go.
        settings.apply {
            config = UserConfig(id = 1, name = "Box")
            token = AccessToken().apply { accessToken = "tok" }
            user = User(1, "john", "pw", "Active")
            server = Server(web.url("/tv").toString())
        }
    }

    /** The main activity's controller: pause, recreate or destroy it. */
    lateinit var main: ActivityController<MainActivity>

    /** Opens the main screen and waits for it; its menu's entries open the screens. */
    fun startMain(): MainActivity {
        // setup takes the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Navigation attaches the start destination asynchronously, so the wait lasts until
        // MainFragment is the nav host's first child.
        waitFor("main screen") { navHost(main.get()).childFragmentManager.fragments.firstOrNull() is MainFragment }
        return main.get()
    }

    /** The main screen with the playlist and guide synced from that backend. */
    fun openMain(backend: Dispatcher, streamLength: Int = 3_600_000): MainFragment {
        // A dispatcher answers each request by its content, since the app's requests come from
        // several threads in no fixed order.
        web.dispatcher = backend
        signIn(streamLength)
        // Exact alarms are allowed so that the app can schedule them without being refused.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        startMain()
        // This toast is the only signal awaited that the initial sync finished.
        waitFor("playlist and guide") { ShadowToast.showedToast("Playlist and guide updated") }
        // The cast fails if navigation has already moved past the main screen.
        return top(activity) as MainFragment
    }

    /** The main activity, as it is now (a new one after it was recreated). */
    val activity: MainActivity get() = main.get()

    /**
     * Throws if the layout's navHost is not a NavHostFragment.
     */
    fun navHost(activity: FragmentActivity) = activity.supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment

    /** The screen on top of the activity's navigation. */
    fun top(activity: FragmentActivity): Fragment? = navHost(activity).childFragmentManager.fragments.firstOrNull()

    /** Opens the entry of the main screen's menu, scrolling the menu to it. */
    fun openEntry(root: View, entry: String) {
        // Selecting the position makes the grid bind that entry's view, which may not exist before
        // that, hence the wait. An unknown name gives -1.
        root.findViewById<BaseGridView>(R.id.menuList).selectedPosition = MainMenuFragment.screens.indexOfFirst { it.name == entry }
        waitFor("menu entry $entry") { find(root, entry) != null }
        find(root, entry)!!.performClick()
    }

    /** Chooses the entry of the menu dialog on top (a submenu included). */
    fun choose(text: String) {
        // Waits for a showing AlertDialog whose list holds the text, so a submenu opened by an
        // earlier choice is found once it is up.
        waitFor("menu with $text") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.listView?.adapter?.let { adapter ->
            (0 until adapter.count).any { adapter.getItem(it).toString() == text } } == true }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Clicks the first matching item with a null view and id 0, which is enough for list click
        // listeners that use only the position.
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }, 0)
    }

    /** Lets the main screen's destination be a plain fragment, for screens that only navigate to it. */
    fun stubMainScreen(activity: FragmentActivity) {
        // This must run before navigation creates MainFragment. Any class name ending in
        // .MainFragment gets an empty Fragment, and every other class is built normally.
        activity.supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                if (className.endsWith(".MainFragment")) Fragment() else super.instantiate(classLoader, className)
        }
    }
}
