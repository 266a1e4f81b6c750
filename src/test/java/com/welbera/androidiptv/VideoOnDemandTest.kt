/*
 * Tests the video-on-demand screens end to end under Robolectric. Each test opens the main screen
 * against the backend dispatcher and picks one menu entry. It then drives the grids, long-press
 * menus, players and search keyboard with clicks and key events. The dispatcher answers each
 * request by its path, and the profile's server url points back at the same mock server under /tv,
 * so playlist and stream URLs are built on it. Rows the app writes are read back through db, which
 * opens the same named database file; that is how watch status, episode progress and favourite
 * ranks are checked.
 */
package com.welbera.androidiptv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.leanback.widget.BaseGridView
import androidx.room.Room
import app.adapter.SeriesAdapter
import app.adapters.FavoritesAdapter
import app.adapters.MovieAdapter
import com.boxmasterqd.qd.R
import com.welbera.dataprovider.models.PlayerItem
import com.welbera.dataprovider.models.SortOrder
import com.welbera.androidiptv.main.MainFragment
import com.welbera.androidiptv.player.catchup.CatchupPlayerFragment
import com.welbera.androidiptv.player.movies.MoviePlayerFragment
import com.welbera.androidiptv.player.series.SeriesPlayerFragment
import com.welbera.dataprovider.local.DPDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import search.SearchAdapter
import java.time.Duration

/** The players, movies, series, favourites and search, from the main screen's menu. */
@RunWith(RobolectricTestRunner::class)
class VideoOnDemandTest {
    @get:Rule
    val rule = AppRule()
    /**
     * Opens lazily on the same file name, with main-thread queries allowed, so checks inside
     * waitFor can read it directly.
     */
    private val db by lazy { Room.databaseBuilder(rule.app, DPDatabase::class.java, "iptv.db").allowMainThreadQueries().build() }

    /**
     * Runs after each test. Because db is lazy, touching it here opens it if the test never did.
     */
    @After
    fun closeDb() = db.close()

    /**
     * Unix seconds one day back. The catch-up programme that starts then runs 3600 seconds, so it
     * has already ended and can be replayed.
     */
    private val yesterday = System.currentTimeMillis() / 1000 - 86_400

    /**
     * Any path not listed gets an unsuccessful reply. The favourites come with ranks 1 to 3, and
     * the catch-up list puts one programme under a single key.
     */
    private val backend = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().setBody(when (request.path) {
            "/api/profile" -> """{"success":true,"data":{"user":{"username":"john","password":"pw","status":"Active"},"server":{"url":"${rule.web.url("/tv")}"}}}"""
            "/tv/playlist/john/pw" -> """{"categories":[{"id":1,"name":"News","type":"live"},{"id":4,"name":"Drama","type":"movie"},
                {"id":6,"name":"Crime","type":"series"}],
                "channels":[{"id":10,"number":1,"name":"One TV","categoryId":1},{"id":11,"number":2,"name":"Two TV","categoryId":1}],
                "movies":[{"streamId":20,"num":1,"name":"Long Road","categoryId":4,"added":1000},
                {"streamId":21,"num":2,"name":"Autumn Letters","categoryId":4,"added":3000},
                {"streamId":22,"num":3,"name":"Midnight","categoryId":4,"added":2000}],
                "series":[{"seriesId":30,"num":1,"name":"City Lights","categoryId":6}]}"""
            "/tv/xmltv/john/pw" -> "<tv></tv>"
            "/api/movies/20" -> """{"success":true,"data":{"id":20,"name":"Long Road","plot":"Two brothers"}}"""
            "/api/series/30" -> """{"success":true,"data":{"id":30,"name":"City Lights","seasonCount":1}}"""
            "/api/series/30/seasons" -> """{"success":true,"data":[{"id":1,"name":"Season 1","seasonNumber":1}]}"""
            "/api/series/30/seasons/1" -> """{"success":true,"data":[{"id":301,"title":"Night Shift","season":1,"episodeNum":1},
                {"id":302,"title":"Blue Hour","season":1,"episodeNum":2}]}"""
            "/api/catchup/10" -> """{"success":true,"data":{"20261215":[{"id":5,"title":"Morning News","start":$yesterday,"end":${yesterday + 3600}}]}}"""
            "/api/favorites" -> """{"success":true,"data":[{"reference":"movie","streamId":21,"rank":1},{"reference":"series","streamId":30,"rank":2},
                {"reference":"live","streamId":10,"rank":3}]}"""
            else -> """{"success":false}"""
        })
    }

    /** The main screen with the playlist synced, and the screen of that main menu entry open. */
    private fun open(entry: String, streamLength: Int = 3_600_000): Pair<MainFragment, View> {
        // streamLength is passed on to openMain. The series test lowers it so that idling the
        // looper runs past the end of each episode.
        val main = rule.openMain(backend, streamLength)
        rule.openEntry(main.requireView(), entry)
        return main to main.requireView()
    }

    private fun key(view: View, code: Int) {
        // A full press is a down event followed by an up event on the same view, so handlers that
        // react to either one see the key.
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    @Test
    fun moviesOfACategoryInEachSortOrderTheirMenuAndThePlayerSavingWatchStatus() {
        val (main, root) = open("Movies")
        rule.waitFor("movie categories") { rule.find(root, "Drama") != null }
        // Selects the second menu row; the wait that follows requires the Drama movies there.
        root.findViewById<BaseGridView>(R.id.menuList).selectedPosition = 1
        val grid = root.findViewById<BaseGridView>(R.id.grid)
        fun titles() = (grid.adapter as MovieAdapter).currentList?.map { it?.name }
        // The default order follows num: Long Road 1, Autumn Letters 2, Midnight 3.
        rule.waitFor("drama") { titles() == listOf("Long Road", "Autumn Letters", "Midnight") }

        // Holding a movie opens its menu with the sort order.
        for ((order, expected) in listOf(
            "A To Z" to listOf("Autumn Letters", "Long Road", "Midnight"),
            "Z To A" to listOf("Midnight", "Long Road", "Autumn Letters"),
            "Date Added" to listOf("Autumn Letters", "Midnight", "Long Road"),
            "Default" to listOf("Long Road", "Autumn Letters", "Midnight")
        )) {
            // Each pass reopens the menu from the first card. A To Z compares names and Z To A
            // reverses that order. Date Added puts the largest added value first: 3000 Autumn
            // Letters, 2000 Midnight, 1000 Long Road. Default goes back to num order.
            grid.getChildAt(0).performLongClick()
            rule.choose("Sort Order")
            rule.choose(order)
            rule.waitFor(order) { titles() == expected }
        }

        rule.card(root, "Long Road").performClick()
        rule.choose("Add to Favorite")
        // Since Default was the last order chosen, the first card is Long Road, and it must now
        // report isFavorite.
        rule.waitFor("favourite") { (grid.adapter as MovieAdapter).currentList?.get(0)?.isFavorite == true }

        // Play: the movie's stream in the player; seeking only within the stream.
        rule.card(root, "Long Road").performClick()
        rule.choose("Play")
        val activity = main.requireActivity()
        rule.waitFor("player") { (rule.top(activity) as? MoviePlayerFragment)?.mediaPlayer?.isPlaying == true }
        var player = rule.top(activity) as MoviePlayerFragment
        // The stream URL joins the server url, username, password and streamId 20, with the mp4
        // extension.
        assertTrue(player.mediaPlayer.notification?.item?.url!!.endsWith("/tv/movie/john/pw/20.mp4"))
        val controls = player.requireView().findViewById<View>(R.id.controls)
        val info = player.requireView().findViewById<TextView>(R.id.txtInfo)
        controls.requestFocus()
        // Two presses show +0:10, so each press moves five seconds. The wait needs both the
        // position past 10 seconds and the label hidden again.
        repeat(2) { key(controls, KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertTrue(info.text.startsWith("+0:10 / "))
        rule.waitFor("seek") { player.mediaPlayer.currentPosition >= 10_000 && info.visibility == View.GONE }
        // From a position just past 10 seconds, three presses would go back 15 seconds, but the
        // label stops at -0:10 because the seek stays within the stream.
        repeat(3) { key(controls, KeyEvent.KEYCODE_DPAD_LEFT) }
        assertTrue(info.text.startsWith("-0:10 / "))

        // Its watch status is saved while it plays; Continue Watching starts from there.
        rule.waitFor("watch status") { db.movieStatusDao().findById(20)?.status == "watching" }
        // The saved position is the lower bound for the resumed playback checked below.
        val saved = db.movieStatusDao().findById(20)!!.position
        activity.onBackPressedDispatcher.onBackPressed()
        // Back returns to the MainFragment, and its view is awaited before its grid is read.
        rule.waitFor("movies again") { (rule.top(activity) as? MainFragment)?.view != null }
        val movies = (rule.top(activity) as MainFragment).requireView()
        // The first card, Long Road, must now show the status read from the database.
        rule.waitFor("watching") { (movies.findViewById<BaseGridView>(R.id.grid).adapter as? MovieAdapter)?.currentList?.get(0)?.watchStatus == "watching" }
        rule.card(movies, "Long Road").performClick()
        rule.choose("Continue Watching")
        rule.waitFor("resumed") { (rule.top(activity) as? MoviePlayerFragment)?.mediaPlayer?.isPlaying == true }
        player = rule.top(activity) as MoviePlayerFragment
        // Continue Watching resumes at or after the saved position.
        assertTrue(player.mediaPlayer.currentPosition >= saved)

        // With an external player, Continue Watching asks it for the saved position; a result without a stream is passed over.
        rule.settings.moviePlayer = PlayerItem(1, "Other", "org.other.player")
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitFor("movies once more") { (rule.top(activity) as? MainFragment)?.view != null }
        rule.card((rule.top(activity) as MainFragment).requireView(), "Long Road").performClick()
        rule.choose("Continue Watching")
        // The external player is started for a result, with the chosen PlayerItem's package and a
        // positive saved position under "position".
        val external = shadowOf(activity).nextStartedActivityForResult
        assertEquals("org.other.player", external.intent.`package`)
        assertTrue(external.intent.getIntExtra("position", -1) > 0)
        // An OK result with an empty Intent carries no stream. Idling the main looper runs the
        // result handling, which must finish without failing the test.
        shadowOf(activity).receiveResult(external.intent, Activity.RESULT_OK, Intent())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun seriesSeasonsEpisodesAndTheNextEpisodeOnCompletion() {
        // Each stream is 20 seconds long here, so each 25-second idle below carries playback past
        // an episode's end.
        val (main, root) = open("Series", streamLength = 20_000)
        rule.waitFor("series categories") { rule.find(root, "Crime") != null }
        root.findViewById<BaseGridView>(R.id.menuList).selectedPosition = 1
        val grid = root.findViewById<BaseGridView>(R.id.grid)
        rule.waitFor("crime") { (grid.adapter as? SeriesAdapter)?.currentList?.map { it?.name } == listOf("City Lights") }
        // A sort order chosen, then the first one again: the last choice is kept.
        for (order in listOf("A To Z", "Default")) {
            rule.card(root, "City Lights").performClick()
            rule.choose("Sort Order")
            rule.choose(order)
        }
        // The wait checks the stored series sort order rather than the grid, because one series
        // looks the same in every order.
        rule.waitFor("default order") { rule.settings.seriesSortOrder == SortOrder.DEFAULT }
        rule.card(root, "City Lights").performClick()
        rule.choose("Seasons & Episodes")
        // Episodes are labelled with their episodeNum and title, for example "2. Blue Hour".
        rule.waitFor("seasons and episodes") { rule.find(root, "Season 1") != null && rule.find(root, "2. Blue Hour") != null }
        rule.card(root, "1. Night Shift").performClick()
        rule.choose("Play")

        val activity = main.requireActivity()
        rule.waitFor("player") { (rule.top(activity) as? SeriesPlayerFragment)?.mediaPlayer?.isPlaying == true }
        val player = rule.top(activity) as SeriesPlayerFragment
        assertEquals("Night Shift", player.mediaPlayer.notification?.item?.name)
        // Episode progress is stored under episode id 301, together with its series id 30.
        rule.waitFor("progress saved") { db.seriesStatusDao().findById(301)?.seriesId == 30 }

        // The next episode follows the one that ends; the last one ends the series.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        // After 25 seconds the 20-second Night Shift has ended, and the player goes on to episode
        // 2, Blue Hour.
        rule.waitFor("next episode") { player.mediaPlayer.notification?.item?.name == "Blue Hour" && player.mediaPlayer.isPlaying }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        // A second idle ends Blue Hour. With no third episode, playback stops and the last item
        // stays Blue Hour.
        rule.waitFor("series over") { !player.mediaPlayer.isPlaying }
        assertEquals("Blue Hour", player.mediaPlayer.notification?.item?.name)
    }

    @Test
    fun favouritesFromTheServerReorderedSavedAndPlayed() {
        val (main, root) = open("Favorites")
        fun grid() = root.findViewById<BaseGridView>(R.id.grid)
        fun names() = (grid().adapter as? FavoritesAdapter)?.items?.map { it.name }
        // Server ranks 1 to 3 set the order: Autumn Letters (movie 21), City Lights (series 30),
        // One TV (live 10). The childCount check makes sure all three cards exist before focus
        // moves.
        rule.waitFor("favourites") { names() == listOf("Autumn Letters", "City Lights", "One TV") && grid().childCount == 3 }
        val grid = grid()

        // Holding CENTER picks an item up; RIGHT moves it, UP has no row above; BACK saves the order.
        grid.getChildAt(0).requestFocus()
        // A long press on the focused first card picks it up. RIGHT then swaps it with City
        // Lights, and UP leaves the order unchanged because the grid has a single row.
        grid.getChildAt(0).performLongClick()
        key(grid, KeyEvent.KEYCODE_DPAD_RIGHT)
        key(grid, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(listOf("City Lights", "Autumn Letters", "One TV"), names())
        key(grid, KeyEvent.KEYCODE_BACK)
        rule.waitFor("saved") { ShadowToast.showedToast("Order Updated") }
        // The order read from the database must match the order shown, which proves the new ranks
        // were written.
        rule.waitFor("ranks") { runBlocking { db.favoriteListDao().getAll().first().map { it.name } } == names() }

        // A live favourite plays in the preview.
        rule.card(root, "One TV").performClick()
        // Clicking the live favourite plays One TV in the main screen's preview player.
        rule.waitFor("preview") { main.mediaPlayer.isPlaying && main.mediaPlayer.notification?.item?.name == "One TV" }
    }

    @Test
    fun searchFindsChannelsMoviesAndSeriesAndPlaysTheChannel() {
        val (main, root) = open("Search")
        // The on-screen keyboard has a key labelled t, and one press of it searches for t.
        rule.waitFor("keyboard") { rule.find(root, "t") != null }
        rule.find(root, "t")!!.performClick()
        val results = root.findViewById<BaseGridView>(R.id.results)
        val adapter = results.adapter as SearchAdapter
        // Five names contain a t: One TV and Two TV (live), Autumn Letters and Midnight (movie),
        // and City Lights (series). Long Road has none, so it is left out. Results are grouped as
        // live, then movie, then series.
        rule.waitFor("results") { adapter.currentList?.size == 5 }
        assertEquals(listOf("live", "live", "movie", "movie", "series"), adapter.currentList!!.map { it?.type })

        fun click(position: Int) {
            // Selecting scrolls the result into place. Its view holder is awaited before the
            // click, because it may not be bound yet.
            results.selectedPosition = position
            rule.waitFor("result $position") { results.findViewHolderForAdapterPosition(position) != null }
            results.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        }
        // Position 3 is Midnight, stream 22, which must then appear as a movie favourite.
        click(3)
        rule.choose("Add to Favorite")
        rule.waitFor("favourite") { db.favoriteDao().isFavorite("movie", 22) }

        // A channel plays in the preview, then fullscreen; back leaves fullscreen.
        click(0)
        // The first click on a channel starts the preview. A second click on the same result goes
        // fullscreen, which shows as the channel name appearing inside the preview view.
        rule.waitFor("preview") { main.mediaPlayer.isPlaying && main.mediaPlayer.notification?.item?.name == "One TV" }
        click(0)
        rule.waitFor("fullscreen") { rule.find(root.findViewById(R.id.preview), "One TV") != null }
        main.requireActivity().onBackPressedDispatcher.onBackPressed()
        rule.waitFor("windowed") { rule.find(root.findViewById(R.id.preview), "One TV") == null }

        // Position 4 is City Lights, whose menu leads to its seasons.
        click(4)
        rule.choose("Seasons & Episodes")
        rule.waitFor("seasons") { rule.find(root, "Season 1") != null }
    }

    @Test
    fun aCatchUpPlaysFromTheChannelsCatchUpList() {
        val (main, root) = open("Live TV")
        // Channels are labelled by number and name.
        rule.waitFor("channels") { rule.find(root, "1. One TV") != null }
        rule.card(root, "1. One TV").performClick()
        // Clicking the channel lists the catch-ups served from /api/catchup/10.
        rule.waitFor("catch-ups") { rule.find(root, "Morning News") != null }
        rule.card(root, "Morning News").performClick()
        val activity = main.requireActivity()
        // Leaving the player before its stream starts, then opening it again.
        rule.waitFor("catch-up player") { rule.top(activity) is CatchupPlayerFragment }
        // Back is pressed as soon as the catch-up player is on top, before its stream plays. The
        // four-second idle runs whatever was posted in the meantime, and the list is then used
        // again.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val list = (rule.top(activity) as MainFragment).requireView()
        rule.waitFor("catch-ups again") { rule.find(list, "Morning News") != null }
        rule.card(list, "Morning News").performClick()
        rule.waitFor("catch-up player") { (rule.top(activity) as? CatchupPlayerFragment)?.mediaPlayer?.isPlaying == true }
        val item = (rule.top(activity) as CatchupPlayerFragment).mediaPlayer.notification?.item
        assertEquals("Morning News", item?.name)
        // The 60 in the path equals the programme's 3600-second span counted in minutes. The URL
        // ends with channel 10.
        assertTrue(item?.url!!.contains("/tv/timeshift/john/pw/60/"))
        assertTrue(item.url!!.endsWith("/10.ts"))
    }
}
