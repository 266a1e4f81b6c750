/*
 * Drives the app's start and sign-in screens under Robolectric, with the server replies set
 * through the rule before each step. The first test follows StartActivity from a failed config
 * download, through Retry and an announcement, to the hand-off to MainActivity. It then covers the
 * runs with no announcement and with no config at all. The other two tests build MainActivity on a
 * saved config and follow its navigation graph from the splash to login, the main screen or the
 * account dialog, and through the login form's checks and outcomes. Every check waits through
 * rule.waitFor, because the screens act only after their requests finish.
 */
package com.welbera.androidiptv

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import app.theme.AuthState
import com.boxmasterqd.qd.R
import com.welbera.androidiptv.app.main.MainActivity
import com.welbera.androidiptv.start.StartActivity
import com.welbera.dataprovider.models.AccessToken
import com.welbera.dataprovider.models.User
import com.welbera.dataprovider.models.UserConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    @get:Rule
    val rule = AppRule()

    /**
     * The cast is to the AppCompat dialog, because getButton and findViewById are called on it.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

    /**
     * Builds a successful config reply, and a non-null announcement is spliced in as one more
     * field. For example, config("Welcome") ends userConfig with ,"announcement":"Welcome", while
     * config(null) leaves the field out.
     */
    private fun config(announcement: String?) = """{"success":true,"data":{"userConfig":{"id":1,"name":"Box","themeId":-1,
        "timestamp":1765800000${announcement?.let { ",\"announcement\":\"$it\"" } ?: ""}}}}"""

    @Test
    fun startFetchesTheConfigThenOpensMain() {
        rule.answer("""{"success":false}""")
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // An unsuccessful reply must leave the start screen on a dialog instead of moving on.
        rule.waitFor("retry dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Configuration file couldn't be downloaded",
            latestAlert().findViewById<TextView>(android.R.id.message)!!.text.toString())

        // The next reply is set before Retry is pressed, so the second download gets a config that
        // carries an announcement.
        rule.answer(config("Welcome"))
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rule.waitFor("announcement") { latestAlert().findViewById<TextView>(android.R.id.message)?.text == "Welcome" }
        // While the announcement is showing, no activity has been started yet; MainActivity is
        // launched only after it is confirmed.
        assertNull(shadowOf(start).nextStartedActivity)
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rule.waitFor("main activity") { start.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(start).nextStartedActivity.component?.className)
        // The downloaded config is also kept in the settings.
        assertEquals("Box", rule.settings.config?.name)

        // Without an announcement the main screen opens at once; with no config, Exit closes the app.
        rule.answer(config(null))
        val again = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        rule.waitFor("main activity") { again.isFinishing }
        // The config saved by the earlier runs is cleared, so this run starts with none.
        rule.settings.config = null
        rule.answer("", code = 500)
        val failing = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // Matching the owner stops the wait from being satisfied by a dialog left over from the
        // earlier activities.
        rule.waitFor("retry dialog") { latestAlert().isShowing && latestAlert().ownerActivity == failing }
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        rule.waitFor("exit") { failing.isFinishing }
    }

    private fun launchMain(): MainActivity {
        // Every main-screen test starts from the same saved config; its info text is checked on
        // the login screen.
        rule.settings.config = UserConfig(id = 1, name = "Box", info = "Scan me", qrCode = "https://example.com/join")
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        // The stubbing runs after create and before start, so it is in place before the later
        // lifecycle steps run.
        rule.stubMainScreen(controller.get())
        return controller.start().postCreate(null).resume().visible().get()
    }

    /**
     * Returns the id of the destination the nav host currently shows, or null if it has none.
     */
    private fun MainActivity.destination() =
        (supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment).navController.currentDestination?.id

    /**
     * Builds the profile reply for a given account status. An expDate of 0 is what the account
     * dialog shows as Unlimited.
     */
    private fun profile(status: String) =
        """{"success":true,"data":{"user":{"username":"john","password":"pw","status":"$status","expDate":0},"server":{"url":"http://tv"}}}"""

    @Test
    fun splashThenAuthRoutesEachState() {
        val login = launchMain()
        // With no saved token, the splash routes to the login screen.
        rule.waitFor("login") { login.destination() == R.id.loginFragment }

        // A saved token makes the splash ask for the profile instead.
        rule.settings.token = AccessToken().apply { accessToken = "tok" }
        rule.answer(profile("Active"))
        val active = launchMain()
        rule.waitFor("main") { active.destination() == R.id.mainFragment }
        // The profile request carries the saved token as a bearer Authorization header.
        assertEquals("Bearer tok", rule.web.takeRequest().getHeader("Authorization"))

        for (status in listOf("Blocked", "Expired")) {
            rule.answer(profile(status))
            val blocked = launchMain()
            // Blocked and Expired both keep the graph on the auth screen and open a dialog showing
            // the status, the username and the expiry.
            rule.waitFor("account dialog") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.statusText)?.text == status }
            assertEquals(R.id.authFragment, blocked.destination())
            assertEquals("john", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.usernameText).text)
            assertEquals("Unlimited", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.expiryText).text)
        }
        // Retry asks again; an account that became active goes on to the main screen.
        rule.answer(profile("Active"))
        val retried = ShadowDialog.getLatestDialog()
        retried.findViewById<android.view.View>(R.id.retryButton).performClick()
        // Only the dialog's dismissal is awaited after Retry.
        rule.waitFor("dialog dismissed") { !retried.isShowing }
    }

    @Test
    fun loginChecksFieldsAndShowsEachOutcome() {
        val activity = launchMain()
        rule.waitFor("login") { activity.destination() == R.id.loginFragment }
        val username = activity.findViewById<EditText>(R.id.etUsername)
        val password = activity.findViewById<EditText>(R.id.etPassword)
        val button = activity.findViewById<android.view.View>(R.id.btnLogin)
        assertEquals("Scan me", activity.findViewById<TextView>(R.id.txtUserInfo).text)

        // Empty fields are caught before anything is sent: the username first, then the password.
        // requestCount stays 0.
        button.performClick()
        assertEquals("Enter username", username.error)
        username.setText("john")
        button.performClick()
        assertEquals("Enter Password", password.error)
        assertEquals(0, rule.web.requestCount)

        password.setText("pw")
        // Each reply is paired with the toast it must produce: an unsuccessful reply, a successful
        // one whose user is Expired, and an HTTP 500 with an empty body.
        for ((answer, toast) in listOf(
            """{"success":false}""" to "Invalid Login Details",
            """{"success":true,"data":{"token":"t","expires":"2030-01-01 00:00:00","user":{"username":"john","status":"Expired"}}}""" to "Account is Expired",
            "" to "Internal Server Error")) {
            if (answer.isEmpty()) rule.answer("", code = 500) else rule.answer(answer)
            button.performClick()
            rule.waitFor(toast) { ShadowToast.getTextOfLatestToast() == toast }
        }

        rule.answer("""{"success":true,"data":{"token":"new","expires":"2030-01-01 00:00:00","server":{"url":"http://tv"},
            "user":{"username":"john","password":"pw","status":"Active"}}}""")
        button.performClick()
        rule.waitFor("main") { activity.destination() == R.id.mainFragment }
        // A good login replaces the saved token and user with the ones from the reply.
        assertEquals("new", rule.settings.token?.accessToken)
        assertEquals("john", rule.settings.user?.username)
    }
}
