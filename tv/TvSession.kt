/*
 * Everything runs from run(). It prepares settings, the push-notification binding, the network and
 * the media lengths, then launches the app and loops over standard input, sending each line to
 * press() and then to show(). show() first calls settle(), which drives the app in 100 ms ticks.
 * In each tick it gives surfaces to views, completes videos, collects new notifications, fires due
 * alarms, and starts or finishes services and activities. The state shared across steps is the
 * activities list, whose last entry is the top screen, plus the services map, the video start
 * times, the toast count and the queue of unprinted notifications.
 */
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import org.eclipse.paho.android.service.MqttService
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import android.os.SystemClock
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.WeakHashMap

/**
 * The TV that the app runs on (tv/start.sh starts it). It launches the launcher activity under
 * Robolectric, starts each activity and service the app starts, fires alarms when their time
 * comes, plays media as Robolectric's MediaPlayer does, and reads remote-control keys from
 * standard input, one per line (UP, DOWN, LEFT, RIGHT, CENTER, HOLD (CENTER held down), BACK,
 * "text ..." to type into the focused field, or "wait N" to let N seconds pass). Each goes to the
 * focused view of the top window; then the clock and looper run, a PNG of the screen is written to
 * tv-shots/, and the texts on it, the toasts shown and the notifications posted are printed.
 * Another app's activity is printed, not started.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvSession {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Back stack of launched activities: start() appends, settle() removes the top once it is
     * finishing, and every other method treats the last entry as the screen in front.
     */
    private val activities = ArrayList<ActivityController<out Activity>>()
    /**
     * Shots go to the directory named by the tv.shots system property, or tv-shots; it is created
     * when the session is constructed.
     */
    private val shots = File(System.getProperty("tv.shots", "tv-shots")).apply { mkdirs() }
    /**
     * How many toasts show() has already printed; it skips that many of the shown toasts.
     */
    private var toasts = 0
    /**
     * SurfaceViews that have already had surfaceCreated called; weak keys let views that are gone
     * drop out.
     */
    private val surfaces = Collections.newSetFromMap(WeakHashMap<SurfaceView, Boolean>())
    /**
     * Uptime at which each playing VideoView was first seen in START state; Long.MAX_VALUE marks
     * one already completed.
     */
    private val videos = WeakHashMap<VideoView, Long>()
    /**
     * Service controllers keyed by class name, so a second start of the same class reuses its
     * instance.
     */
    private val services = HashMap<String, ServiceController<out Service>>()
    /**
     * Increments before each startCommand, so the first start gets id 1.
     */
    private var startId = 0
    /** Each notification posted, and those not printed yet (an update is a new one). */
    private val posted = Collections.newSetFromMap(WeakHashMap<Notification, Boolean>())
    /**
     * Filled by settle() and emptied by show() after it prints them.
     */
    private val unprinted = ArrayList<Notification>()

    /** How long a stream plays: media for a few seconds, live channels for an hour. */
    private fun length(uri: String) = if (uri.contains("/live/")) 3_600_000 else 3_000

    /**
     * Setup order matters: the settings, binding, alarm permission and network must exist before
     * the launcher activity is created, because show(0) settles the app right after launch.
     */
    @Test
    fun run() {
        // A TV has no touch screen: the remote's keys move the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // The push notifications' broker is this machine's (tv/start.sh runs mosquitto), the speed test's
        // server and ping host the backend stand-in; the device binds the push notifications' service.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("mqtt_url", "\"tcp://localhost:1883\"")
            .putString("speedtest_download_url", "\"http://localhost:8080/speedtest/download\"")
            .putString("speedtest_upload_url", "\"http://localhost:8080/speedtest/upload\"")
            .putString("ping_host", "\"localhost:8080\"").commit()
        // bindService for MqttService's component hands back the binder of a service built and
        // created here, so the app's binding connects without starting the service through the
        // app.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MqttService::class.java),
            Robolectric.buildService(MqttService::class.java).create().get().onBind(Intent()))
        // Its user lets the app set exact alarms (recordings, reminders).
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Its network reaches the internet (WorkManager waits for a validated one).
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Marks the current active network as ethernet with internet access that is validated.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Callbacks already registered are told the network is available; the idle below lets
        // their posted work run.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        shadowOf(Looper.getMainLooper()).idle()
        // Media plays for a few seconds, live streams for an hour.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val uri = runCatching { source.javaClass.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) }
            // The data source's private dataSource field is read by reflection; if that fails the
            // URI is empty and the length is 3,000 ms, while a URI containing /live/ gets
            // 3,600,000 ms.
            ShadowMediaPlayer.MediaInfo(length(uri.getOrNull()?.toString().orEmpty()), 0)
        }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.packageName)
        // Launches the first activity in this package that answers the leanback launcher intent;
        // first() throws if there is none.
        start(app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo.name, launcher)
        // Step 0 captures the screen right after launch as 000.png.
        show(0)
        var step = 1
        // Reads until end of input; blank lines are skipped and don't use a step number, so the
        // first command produces 001.png.
        generateSequence { readLine() }.map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            println("> $line")
            press(line)
            show(step++)
        }
    }

    /** One instance of each service, until it stops itself. */
    private fun startService(intent: Intent) {
        // Only explicit intents are handled; one without a component is dropped.
        val name = intent.component?.className ?: return
        // A running instance is reused unless it stopped itself, in which case a new one replaces
        // it.
        val running = services[name]?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
        @Suppress("UNCHECKED_CAST")
        val controller = running ?: Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().also {
            // put returns the replaced, self-stopped controller, which is destroyed here.
            services.put(name, it)?.destroy()
        }
        // Every start, new or reused, gets onStartCommand with the current intent, flags 0 and a
        // fresh start id.
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    private fun start(className: String, intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(className) as Class<Activity>
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // it becomes the top of the stack.
        activities.add(Robolectric.buildActivity(type, intent).setup())
    }

    /** Runs the app for a while: the main looper and clock, its threads, started and finished activities. */
    private fun settle() {
        // Each pass advances the main looper's clock by 100 ms and sleeps 25 ms of real time,
        // which lets background threads post their results. Forty passes move the clock 4 seconds.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(25)
            createSurfaces(activities.last().get().window.decorView)
            // posted::add is true only for a Notification object not seen before, so each one is
            // queued once; an update that posts a new object is queued again.
            unprinted += shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter(posted::add)
            // Alarms fire when their time comes, and the services that the app starts run, as on the device.
            val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
            alarms.scheduledAlarms.filter { it.triggerAtTime <= System.currentTimeMillis() }.forEach { alarms.fireAlarm(it) }
            // At most one started service and one started activity are taken per pass; later ones
            // wait for the next pass.
            shadowOf(app).nextStartedService?.let { startService(it) }
            shadowOf(app).nextStartedActivity?.let { intent ->
                // Another app's activity (an app to open, an external player) is what the TV hands to that app.
                val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.let { ComponentName(it.packageName, it.name) }
                if (component != null && component.packageName == app.packageName) start(component.className, intent)
                else println("  [to another app] ${intent.action} ${intent.dataString ?: ""} ${component?.packageName ?: intent.`package` ?: ""}")
            }
            val top = activities.last()
            // A finishing top activity is taken down. If it was the last one the process exits;
            // otherwise the activity below it is restarted and resumed, as happens when returning
            // to it.
            if (top.get().isFinishing) {
                top.pause().stop().destroy()
                activities.remove(top)
                if (activities.isEmpty()) {
                    println("The app has closed.")
                    System.exit(0)
                }
                activities.last().restart().resume()
            }
        }
    }

    /**
     * The display gives each shown SurfaceView its surface once. Robolectric's VideoView plays
     * nothing, so here each one completes once it has played for its media's length.
     */
    private fun createSurfaces(view: View) {
        // VideoView is checked before SurfaceView because it is a SurfaceView; the else keeps
        // video views out of the surface handling.
        if (view is VideoView) {
            val video = shadowOf(view)
            if (video.currentVideoState != ShadowVideoView.START) {
                // Leaving START clears the timer, so playing again measures the media's length
                // from the new start.
                videos.remove(view)
            } else {
                val started = videos.getOrPut(view) { SystemClock.uptimeMillis() }
                // For example, a VOD URI lasts 3,000 ms, so once uptime is 3,000 ms past the first
                // sighting the completion listener fires. It fires once, because the MAX_VALUE
                // mark blocks any repeat until the video leaves START.
                if (SystemClock.uptimeMillis() - started >= length(video.videoURIString.orEmpty()) && started != Long.MAX_VALUE) {
                    videos[view] = Long.MAX_VALUE
                    video.onCompletionListener?.onCompletion(null)
                }
            }
        } else if (view is SurfaceView && view.isShown && surfaces.add(view)) {
            val holder = shadowOf(view).fakeSurfaceHolder
            // The callbacks are copied first, so a callback that adds or removes callbacks does
            // not disturb the loop.
            holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        }
        // Walks the whole view tree depth-first.
        if (view is ViewGroup) for (i in 0 until view.childCount) createSurfaces(view.getChildAt(i))
    }

    /**
     * Prefers the newest showing dialog owned by the top activity. Failing that, it takes the
     * latest dialog created if it is showing, whatever its owner.
     */
    private fun topDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.ownerActivity == activities.last().get() }
        ?: ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Keys and text go to the dialog's window when one is showing, otherwise to the top
     * activity's.
     */
    private fun topWindow(): View = topDialog()?.window?.decorView ?: activities.last().get().window.decorView

    private fun press(line: String) {
        val root = topWindow()
        if (line.startsWith("wait ")) {
            // Time passes on the TV: the app runs that many seconds with no key.
            val end = System.currentTimeMillis() + line.removePrefix("wait ").trim().toLong() * 1000
            while (System.currentTimeMillis() < end) settle()
        } else if (line.startsWith("text ")) {
            (root.findFocus() as? EditText)?.apply {
                setText(line.removePrefix("text "))
                setSelection(text.length)
            }
        } else {
            // Other names map through KEYCODE_ plus the upper-cased name, so "menu" gives
            // KEYCODE_MENU; an unknown name gives KEYCODE_UNKNOWN.
            val code = when (line.uppercase()) {
                "UP" -> KeyEvent.KEYCODE_DPAD_UP
                "DOWN" -> KeyEvent.KEYCODE_DPAD_DOWN
                "LEFT" -> KeyEvent.KEYCODE_DPAD_LEFT
                "RIGHT" -> KeyEvent.KEYCODE_DPAD_RIGHT
                "CENTER", "OK", "ENTER", "HOLD" -> KeyEvent.KEYCODE_DPAD_CENTER
                "BACK" -> KeyEvent.KEYCODE_BACK
                else -> KeyEvent.keyCodeFromString("KEYCODE_" + line.uppercase())
            }
            // Only the DOWN event's result decides whether the key was taken.
            val handled = root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            // HOLD keeps CENTER down for a second: a long press.
            if (line.uppercase() == "HOLD") shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            // What no view takes, the window turns into focus movement, as Android's ViewRootImpl does.
            val direction = when (code) {
                KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
                KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
                KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
                KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
                else -> null
            }
            // An unhandled arrow key moves focus to the nearest focusable view in that direction.
            // With nothing focused, it asks the root to take focus in that direction.
            if (!handled && direction != null) {
                val focused = root.findFocus()
                if (focused == null) root.requestFocus(direction) else focused.focusSearch(direction)?.requestFocus(direction)
            }
        }
    }

    private fun show(step: Int) {
        // Settling first means the shot and printed texts show the app after it has reacted to the
        // key.
        settle()
        val activity = activities.last().get()
        val screen = activity.window.decorView
        // Sizes are at least 1 because createBitmap rejects a zero width or height, which a window
        // not yet laid out can have.
        val bitmap = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        topDialog()?.window?.decorView?.let { dialog ->
            canvas.save()
            // The dialog is drawn centred over the activity, e.g. a 400×200 dialog on a 1920×1080
            // screen at (760, 440).
            canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        // The step number is zero-padded to three digits, so step 7 is written as 007.png.
        val file = File(shots, "%03d.png".format(step))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[${activity.javaClass.simpleName}] $file")
        texts(screen)
        topDialog()?.window?.decorView?.let { println("  [dialog]"); texts(it) }
        // Each toast shown, repeats included; the shadow keeps a text toast's text to itself.
        shadowOf(app).shownToasts.drop(toasts).forEach { println("  [toast] ${ReflectionHelpers.getField<String>(shadowOf(it), "text")}") }
        // The total shown so far becomes the skip count for the next step.
        toasts = ShadowToast.shownToastCount()
        unprinted.forEach {
            // The text part is appended as ": text" only when the notification has one.
            val text = it.extras.getCharSequence(Notification.EXTRA_TEXT)?.let { text -> ": $text" }.orEmpty()
            println("  [notification] ${it.extras.getString(Notification.EXTRA_TITLE)}$text")
        }
        unprinted.clear()
        System.out.flush()
    }

    private fun texts(view: View) {
        // An invisible view is skipped along with all its children, since the return comes before
        // the recursion.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val text = when {
                // An empty field prints its hint in parentheses, e.g. "(Search)". A password
                // prints one bullet per character, a focused view is marked with *, and an error
                // is appended after "!".
                view is EditText && view.text.isEmpty() -> "(${view.hint ?: ""})"
                view.transformationMethod is PasswordTransformationMethod -> "•".repeat(view.text.length)
                else -> view.text
            }
            if (text.isNotBlank()) println("  ${if (view.isFocused) "*" else " "} $text${view.error?.let { "  !$it" } ?: ""}")
        } else if (view.isFocused) {
            // A focused view without text is printed by its class name, so focus stays visible on
            // image buttons and cards.
            println("  * <${view.javaClass.simpleName}>")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
    }
}
