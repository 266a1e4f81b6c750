/*
 * Runs the auth, remote, app and sync repositories under Robolectric against a MockWebServer whose
 * base URL feeds a real ApiService. The repositories share one settings store, one in-memory Room
 * database and the AuthInterceptor on the client, so tokens they store show up on the recorded
 * requests. Each test queues responses in the order the code under test will ask for them. It then
 * reads the recorded requests back in that same order to check paths, Authorization headers and
 * encrypted form fields. JUnit builds a new instance for each test, so every test gets its own
 * server and database, and tearDown stops and closes both.
 */
package app.repository

import android.content.Context
import androidx.room.Room
import app.api.ApiService
import app.core.AppDirs
import app.core.SettingsStore
import app.network.AuthInterceptor
import app.storage.Shelf
import app.theme.AuthState
import app.theme.StringCipher
import com.welbera.dataprovider.local.DPDatabase
import com.welbera.dataprovider.models.Category
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.Favorite
import com.welbera.dataprovider.models.MovieStatus
import com.welbera.dataprovider.models.Report
import com.welbera.dataprovider.models.SeriesStatus
import com.welbera.dataprovider.models.Server
import com.welbera.dataprovider.models.User
import com.welbera.dataprovider.models.UserConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.joda.time.format.DateTimeFormat
import com.welbera.androidiptv.decrypt
import com.welbera.androidiptv.field
import com.welbera.androidiptv.themeZip
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The server starts at construction so that its URL exists before api and the repositories
     * below are built from it.
     */
    private val web = MockWebServer().apply { start() }
    private val interceptor = AuthInterceptor()
    /**
     * The client and the repositories get the same interceptor, so a token set by a repository
     * reaches the recorded request headers.
     */
    private val client = OkHttpClient.Builder().addInterceptor(interceptor).build()
    private val api = ApiService.create(web.url("/").toString(), client)
    /**
     * Robolectric gives each test a fresh application, so these preferences start empty in every
     * test.
     */
    private val settings = SettingsStore(Shelf(context.getSharedPreferences("repositories", Context.MODE_PRIVATE)))
    /**
     * Main-thread queries are allowed so the runBlocking test bodies can call the DAOs directly.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, DPDatabase::class.java).allowMainThreadQueries().build()
    private val cipher = StringCipher(AppDirs.key)
    private val auth = AuthRepository(settings, interceptor, cipher, "app1", api)
    private val remote = RemoteRepository(settings, interceptor, api, db, cipher, ApiService.gson)
    private val themesDir = File(context.filesDir, "themes")
    /**
     * Themes downloaded by updateConfig are unpacked under themesDir, one folder per theme id.
     */
    private val app = AppRepository(api, interceptor, settings, "app1", db, themesDir)

    @After
    fun tearDown() {
        web.shutdown()
        db.close()
    }

    /**
     * MockWebServer serves queued responses first in, first out, so the answer calls must follow
     * the order of the requests.
     */
    private fun answer(json: String, code: Int = 200) = web.enqueue(MockResponse().setResponseCode(code).setBody(json))

    /**
     * Builds a successful login body with the given user status and expiry text. The default
     * expiry is in the format login parses, so passing another format tests the parse failure.
     */
    private fun loginAnswer(status: String, expires: String = "2030-01-02 03:04:05") =
        """{"success":true,"data":{"token":"tok","expires":"$expires","server":{"url":"http://tv"},
           "user":{"id":1,"username":"john","password":"pw","status":"$status","expDate":0}}}"""

    @Test
    fun loginOutcomes() = runBlocking {
        // A fresh store holds no token, so the login request below must go out without an
        // Authorization header.
        interceptor.setToken(settings.token)
        answer(loginAnswer("Active"))
        assertEquals("Active", (auth.login("john", "pw") as AuthState.Active).user.status)
        val request = web.takeRequest()
        assertNull(request.getHeader("Authorization"))
        val body = request.body.readUtf8()
        // Turns the form body into decoded values by name. Base64 padding is percent-encoded in
        // the form, so splitting each pair on '=' gives one key and one value.
        val fields = body.split("&").associate { it.split("=")[0] to URLDecoder.decode(it.split("=")[1], "UTF-8") }
        // The app id, the username and the password each travel encrypted with the app key, and
        // decrypt must recover the plain values.
        assertEquals(listOf("app1", "john", "pw"), listOf("app", "username", "password").map { decrypt(fields.getValue(it)) })
        assertEquals("tok", settings.token?.accessToken)
        assertEquals("Bearer", settings.token?.type)
        // The expiry text is stored as epoch millis, parsed with this pattern in the default time
        // zone.
        assertEquals(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseMillis("2030-01-02 03:04:05"), settings.token?.expires)
        assertEquals("http://tv", settings.server?.url)
        assertEquals("john", settings.user?.username)

        // The user is cleared so the Expired case below can show that a non-active login stores no
        // user.
        settings.user = null
        answer("""{"success":false,"message":"Invalid"}""")
        // A response with success false gives Failure. Error is kept for HTTP 500 and for an
        // expiry that cannot be parsed.
        assertEquals(AuthState.Failure, auth.login("john", "bad"))
        answer(loginAnswer("Expired"))
        assertTrue(auth.login("john", "pw") is AuthState.Expired)
        assertNull(settings.user)
        answer("{}", code = 500)
        assertEquals(AuthState.Error, auth.login("john", "pw"))
        // The response succeeds, but an expiry in another format still makes login return Error.
        answer(loginAnswer("Active", expires = "02/01/2030"))
        assertEquals(AuthState.Error, auth.login("john", "pw"))
    }

    @Test
    fun authorizeFromStoredTokenAndReLogin() = runBlocking {
        // With no stored token, authorize returns NoToken without making a request.
        assertEquals(AuthState.NoToken, auth.authorize())
        // The stored token has no type set, yet the header below reads Bearer, so authorize sends
        // it as a Bearer token.
        settings.token = com.welbera.dataprovider.models.AccessToken().apply { accessToken = "stored" }
        answer("""{"success":true,"data":{"user":{"username":"john","password":"pw","status":"Blocked"},"server":{"url":"http://tv"}}}""")
        // A Blocked status still stores the returned server but leaves no user stored.
        assertTrue(auth.authorize() is AuthState.Blocked)
        assertEquals("Bearer stored", web.takeRequest().getHeader("Authorization"))
        assertEquals("http://tv", settings.server?.url)
        assertNull(settings.user)

        answer("""{"success":false}""")
        // With no stored user, a failed authorize gives Unknown and does not log in again.
        assertEquals(AuthState.Unknown, auth.authorize())
        web.takeRequest()
        // With a stored user, a failed authorize logs in again with the stored credentials. So two
        // responses are queued: the authorize failure, then the login.
        settings.user = User(1, "john", "pw", "Active")
        answer("""{"success":false}""")
        answer(loginAnswer("Active"))
        assertTrue(auth.authorize() is AuthState.Active)
        // Skips the authorize request, so the next recorded request is the login form.
        web.takeRequest()
        assertEquals("john", decrypt(web.takeRequest().field("username")))
    }

    /**
     * The extra field points at the mock server's theme.zip, so the theme download is served from
     * the same queue as the config.
     */
    private fun config(themeId: Int, version: String = "1") =
        """{"success":true,"data":{"userConfig":{"id":1,"name":"Box","version":"$version","themeId":$themeId,
           "extra":"${web.url("/theme.zip")}"}}}"""

    @Test
    fun updateConfigRefreshAndThemeRules() = runBlocking {
        settings.token = com.welbera.dataprovider.models.AccessToken().apply { accessToken = "stored" }
        answer("""{"success":false}""")
        // A response with success false makes updateConfig return null.
        assertNull(app.updateConfig())
        assertEquals("Bearer stored", web.takeRequest().getHeader("Authorization"))
        // A themeId of -1 still returns and stores the config, but nothing is downloaded and no
        // theme is stored.
        answer(config(-1))
        assertEquals("Box", app.updateConfig()?.name)
        assertNull(settings.theme)

        answer(config(7))
        // The zip is queued right after the config because updateConfig downloads the theme as its
        // next request.
        web.enqueue(MockResponse().setBody(themeZip("""<theme version="2"><color><item name="primary">#FF0000</item></color>
            <preview><item>one.png</item></preview></theme>""")))
        assertEquals(7, app.updateConfig()?.themeId)
        val theme = settings.theme!!
        // The manifest names no theme, so it takes Default. The version, the colour (#FF0000 as
        // the ARGB int 0xFFFF0000) and the previews all come from the manifest.
        assertEquals("Default", theme.name)
        assertEquals("2", theme.version)
        assertEquals(0xFFFF0000.toInt(), theme.colors["primary"])
        assertEquals(listOf("one.png"), theme.previews)
        assertTrue(File(themesDir, "7/manifest.xml").exists())

        // Same fields: the stored config stays. A new version replaces it but keeps the theme.
        val before = settings.config
        answer(config(7))
        assertEquals(before, app.updateConfig())
        answer(config(7, version = "2"))
        assertEquals("2", app.updateConfig()?.version)
        // Six requests in all: the failed config, config -1, config 7 with its zip, the unchanged
        // config and version 2. Neither of the last two downloaded the theme again.
        assertEquals(6, web.requestCount)
        // The theme still has the manifest's version, so a config version change does not reload
        // the theme.
        assertEquals("2", settings.theme?.version)
    }

    @Test
    fun syncPlaylistAndGuideWindow() = runBlocking {
        // Sync builds its URLs from the stored server URL plus the user's name and password, not
        // from the api base URL.
        settings.user = User(1, "john", "pw", "Active")
        settings.server = Server(web.url("/tv").toString())
        // Category 2 is locked in the database, but the playlist says unlocked. The result [false,
        // true, true] shows that a stored lock survives and Kids keeps its own true.
        db.categoryDao().insertAll(listOf(Category(2, "Adult", "live", locked = true)))
        answer("""{"categories":[{"id":1,"name":"News","type":"live","locked":false},{"id":2,"name":"Adult","type":"live","locked":false},
            {"id":3,"name":"Kids","type":"movie","locked":true}],
            "channels":[{"id":10,"number":1,"name":"One","channelId":"one.tv","categoryId":1}],
            "movies":[{"streamId":20,"num":1,"name":"Film","categoryId":3,"added":5}],
            "series":[{"seriesId":30,"num":1,"name":"Show","categoryId":3}]}""")
        // The XMLTV times are written in UTC with an explicit offset, so parsing them does not
        // depend on the test machine's zone.
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val hour = 3_600_000L
        // The programmes are placed relative to now, so the guide window is tested whenever the
        // test runs.
        val now = System.currentTimeMillis()
        fun programme(title: String, start: Long, end: Long) =
            """<programme start="${format.format(Date(start))}" stop="${format.format(Date(end))}" channel="one.tv"><title>$title</title><category>c</category><desc>d</desc></programme>"""
        answer("<?xml version=\"1.0\"?><tv><channel id=\"one.tv\"><display-name>One</display-name></channel>" +
                programme("On air", now - hour, now + hour) + programme("Ended", now - 3 * hour, now - 2 * hour) +
                programme("Too early", now - 30 * hour, now + hour) + programme("Too late", now + 30 * hour, now + 31 * hour) +
                programme("Tonight", now + 5 * hour, now + 6 * hour) + "</tv>")

        // One sync makes two requests in order: the playlist, then the XMLTV guide.
        SyncRepository(settings, client, ApiService.gson, db).sync()
        assertEquals("/tv/playlist/john/pw", web.takeRequest().path)
        assertEquals("/tv/xmltv/john/pw", web.takeRequest().path)
        assertEquals(listOf(false, true, true), db.categoryDao().getAll().first().map { it.locked })
        assertEquals("one.tv", db.channelDao().getChannelById(10).channelId)
        assertEquals("Film", db.movieDao().getMovie(20).name)
        assertEquals("Show", db.seriesDao().getSeries(30).name)
        // Only programmes that are running or about to start are kept. The one that ended two
        // hours ago, the one that started 30 hours ago and the one 30 hours ahead are all dropped.
        assertEquals(listOf("On air", "Tonight"), db.channelDao().getPrograms("one.tv").map { it.title })
        assertTrue(settings.playlistUpdate > 0)

        // A 404 for the playlist makes sync throw, and the channel stored by the first sync is
        // still there.
        answer("", code = 404)
        assertTrue(runCatching { SyncRepository(settings, client, ApiService.gson, db).sync() }.isFailure)
        assertEquals(1, db.channelDao().getChannelsByIds(intArrayOf(10)).size)
    }

    @Test
    fun syncPlayersNumbersServerPlayersAfterTheDefaults() = runBlocking {
        // The two server players are appended after three defaults and numbered 4 and 5 in
        // response order, so index 3 holds the first server player.
        answer("""{"success":true,"data":[{"id":7,"name":"Kodi","packageName":"org.xbmc.kodi"},{"id":8,"name":"Just"}]}""")
        assertTrue(app.syncPlayers())
        assertEquals(listOf(1, 2, 3, 4, 5), settings.players.map { it.player })
        assertEquals("org.xbmc.kodi", settings.players[3].packageName)
        // A failed response returns false and leaves the five stored players unchanged.
        answer("""{"success":false}""")
        assertFalse(app.syncPlayers())
        assertEquals(5, settings.players.size)
    }

    @Test
    fun remoteContentMergedWithLocalState() = runBlocking {
        // Local state for movie 5 and for episode 41 of series 4. The series favourite is marked
        // removed.
        db.movieStatusDao().insertAll(listOf(MovieStatus(5, 1000, 5000, "watching")))
        db.seriesStatusDao().insertAll(listOf(SeriesStatus(41, 4, 2000, 6000, "watched")))
        db.favoriteDao().insertAll(listOf(Favorite("movie", 5), Favorite("series", 4, removed = 1)))
        db.channelDao().insertAll(listOf(Channel(id = 3, name = "Sport")))

        answer("""{"success":true,"data":{"id":5,"name":"Film"}}""")
        // The remote movie is merged with its local position, duration, watch status and favourite
        // flag, looked up by id.
        val movie = remote.getMovieInfo(5)!!
        assertEquals(listOf(1000L, 5000L), listOf(movie.position, movie.duration))
        assertEquals("watching", movie.watchStatus)
        assertTrue(movie.favorite)
        answer("""{"success":true,"data":{"id":4,"name":"Show"}}""")
        // A favourite row marked removed counts as not a favourite.
        assertFalse(remote.getSeriesInfo(4)!!.favorite)

        // Episode 41's stored position 2000 replaces the remote 0. Episode 42 has no local status,
        // so it keeps its remote 7 and a null status.
        answer("""{"success":true,"data":[{"id":41,"title":"One","position":0},{"id":42,"title":"Two","position":7}]}""")
        val episodes = remote.getEpisodes(4, 1)
        assertEquals(listOf(2000L, 7L), episodes.map { it.position })
        assertEquals(listOf("watched", null), episodes.map { it.watchStatus })
        // Skips the two info requests. The episodes path carries the series id, then the season
        // number.
        repeat(2) { web.takeRequest() }
        assertEquals("/api/series/4/seasons/1", web.takeRequest().path)

        answer("""{"success":true,"data":{"20261214":[{"title":"A","start":1}],"20261215":[{"title":"B","start":2}]}}""")
        // The catchup days keep the order of the response's keys.
        assertEquals(listOf("20261214", "20261215"), remote.getCatchups(3).keys.toList())
        // A failed response gives an empty map, not null.
        answer("""{"success":false}""")
        assertTrue(remote.getCatchups(3).isEmpty())

        // The events arrive out of time order. Only the first one has channel 3, which exists
        // locally as Sport.
        answer("""{"success":true,"data":[{"id":1,"title":"Late","startTime":"2026-12-15 21:00:00","channelIds":[3]},
            {"id":2,"title":"Early","startTime":"2026-12-15 18:00:00","channelIds":[]}]}""")
        // The date goes into the path as yyyy-MM-dd, followed by the second argument.
        val events = remote.eventsOnDate(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2026-12-15")!!, 9)
        // The result is sorted by start time, and each event's channel id is resolved against the
        // local channel table.
        assertEquals(listOf("Early", "Late"), events.map { it.title })
        assertEquals("Sport", events[1].channel?.name)
        repeat(2) { web.takeRequest() }
        assertEquals("/api/events/on/2026-12-15/9", web.takeRequest().path)
        // An id of -1 marks every message as read through the all/read path.
        answer("""{"success":true}""")
        assertTrue(remote.updateReadStatus(-1))
        assertEquals("/api/messages/all/read", web.takeRequest().path)
    }

    @Test
    fun favouritesAndWatchStatusSyncWrittenBack() = runBlocking {
        db.favoriteDao().insertAll(listOf(Favorite("live", 3, rank = 1)))
        db.movieStatusDao().insertAll(listOf(MovieStatus(5, 1000, 0, "watching")))
        answer("""{"success":true,"data":[{"reference":"live","streamId":3,"rank":1,"removed":0},
            {"reference":"movie","streamId":9,"rank":1,"removed":0}]}""")
        // The local favourites are uploaded encrypted, and the server's list is stored, which adds
        // movie 9 locally.
        assertTrue(remote.syncFavorites())
        assertTrue(decrypt(web.takeRequest().field("data")).contains("\"streamId\":3"))
        assertTrue(db.favoriteDao().isFavorite("movie", 9))

        // The server returns the uploaded movie 5 plus movie 6 and episode 41, which have no local
        // rows.
        answer("""{"success":true,"data":{"movies":[{"movieId":5,"position":1000,"duration":0,"status":"watching"},
            {"movieId":6,"position":50,"duration":90,"status":"watching"}],"series":[{"id":41,"seriesId":4,"position":9,"duration":0,"status":"watched"}]}}""")
        assertTrue(remote.syncWatchStatus())
        // Exactly the local statuses are uploaded. There is no local series status, so the series
        // list is empty.
        assertEquals("""{"movies":[{"movieId":5,"position":1000,"duration":0,"status":"watching"}],"series":[]}""",
            decrypt(web.takeRequest().field("data")))
        // The returned rows that were missing locally are written to the database.
        assertEquals(50L, db.movieStatusDao().findById(6)?.position)
        assertEquals(9L, db.seriesStatusDao().findById(41)?.position)
    }

    @Test
    fun reportAndMessagePayloadsAreEncrypted() = runBlocking {
        settings.token = com.welbera.dataprovider.models.AccessToken().apply { accessToken = "t" }
        answer("""{"success":true}""")
        assertTrue(remote.sendReport(Report(3, "Live", "No sound")))
        val report = web.takeRequest()
        assertEquals("Bearer t", report.getHeader("Authorization"))
        // The report is serialized to JSON in field order, then encrypted into the data form
        // field.
        assertEquals("""{"id":3,"type":"Live","message":"No sound"}""", decrypt(report.field("data")))
        answer("""{"success":true,"data":{"id":8,"message":"Hello"}}""")
        assertEquals(8, remote.sendMessage("Hello")?.id)
        // The message text is encrypted as it is, without a JSON wrapper.
        assertEquals("Hello", decrypt(web.takeRequest().field("data")))
    }
}
