package com.welbera.androidiptv

import android.content.Context
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentFactory
import androidx.test.platform.app.InstrumentationRegistry
import app.storage.Shelf
import com.welbera.androidiptv.app.IPTVApplication
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app under Robolectric against a MockWebServer that the api_url setting points at. */
class AppRule : ExternalResource() {
    val web = MockWebServer()
    val app: IPTVApplication get() = RuntimeEnvironment.getApplication() as IPTVApplication
    val settings get() = app.appComponent.settings()

    override fun before() {
        web.start()
        // A TV: no touch screen, the remote's keys move the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        Shelf(app.getSharedPreferences("settings", Context.MODE_PRIVATE)).entry("api_url").store(web.url("/").toString())
    }

    override fun after() = web.shutdown()

    fun answer(json: String, code: Int = 200) = web.enqueue(MockResponse().setResponseCode(code).setBody(json))

    /** Runs the main looper, giving the app's background threads time, until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    /** Lets the main screen's destination be a plain fragment, for screens that only navigate to it. */
    fun stubMainScreen(activity: FragmentActivity) {
        activity.supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                if (className.endsWith(".MainFragment")) Fragment() else super.instantiate(classLoader, className)
        }
    }
}
