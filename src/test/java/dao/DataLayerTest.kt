/*
 * Checks the repositories and DAOs against an in-memory Room database. Each test inserts rows
 * through the DAOs, reads them back through the repositories, and asserts the order, the joined
 * fields and the filtering. Paged results are drained through load, which builds a PagedList on
 * the calling thread. Repositories that also reach the network get a SessionStore over a test
 * preferences file and an AuthInterceptor, but only their database reads are used. Recordings use
 * their own database from RecDatabase, on the IO dispatcher.
 */
package dao

import android.content.Context
import androidx.paging.DataSource
import androidx.paging.PagedList
import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import app.network.AuthInterceptor
import app.repository.CategoriesRepository
import app.repository.ChannelRepository
import app.repository.FavoriteRepository
import app.repository.MovieRepository
import app.repository.ProgramRepository
import app.repository.ReminderRepository
import app.repository.SearchRepository
import app.storage.Shelf
import app.theme.SessionStore
import com.welbera.dataprovider.local.DPDatabase
import com.welbera.dataprovider.models.Category
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.Movie
import com.welbera.dataprovider.models.MovieStatus
import com.welbera.dataprovider.models.Program
import com.welbera.dataprovider.models.Series
import com.welbera.dataprovider.models.SortOrder
import com.welbera.recording.RecordingRepository
import com.welbera.recording.db.RecDatabase
import com.welbera.recording.db.Recording
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var db: DPDatabase
    /**
     * Built lazily, so only tests whose repositories take a SessionStore create it.
     */
    private val session by lazy { SessionStore(Shelf(context.getSharedPreferences("test", 0))) }
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        // A fresh in-memory database for each test, so no rows carry over from one test to the
        // next.
        db = Room.inMemoryDatabaseBuilder(context, DPDatabase::class.java).allowMainThreadQueries().build()
    }

    @After
    fun tearDown() = db.close()

    /**
     * Builds a PagedList with page size 10 and no placeholders. Both executors run inline, so
     * build returns with the first page already loaded and toList needs no waiting. With at most
     * four rows here, one page holds them all.
     */
    private fun <T : Any> DataSource.Factory<Int, T>.load(): List<T> =
        PagedList.Builder(create(), PagedList.Config.Builder().setPageSize(10).setEnablePlaceholders(false).build())
            .setFetchExecutor { it.run() }.setNotifyExecutor { it.run() }.build().toList()

    private fun channel(id: Int, number: Int, category: Int, name: String) =
        Channel(id = id, number = number, name = name, channelId = "ch$id", categoryId = category)

    @Test
    fun channelsByCategoryWithPagingAndProgrammes() = runBlocking {
        db.channelDao().insertAll(listOf(channel(3, 2, 1, "News"), channel(1, 1, 1, "Sport"), channel(2, 1, 2, "Kids")))
        val favorites = FavoriteRepository(db.favoriteListDao())
        favorites.addFavorite("live", 3)
        val repository = ChannelRepository(db.channelDao(), db.programDao())

        // Category 1 holds Sport (number 1) and News (number 2), so the ids come back ordered by
        // number as 1, 3. Only News was marked favourite.
        val news = repository.pagedChannels(1).load()
        assertEquals(listOf(1, 3), news.map { it.id })
        assertEquals(listOf(false, true), news.map { it.isFavorite })
        // Category -1 returns every channel, all three here.
        assertEquals(3, repository.pagedChannels(-1).load().size)
        assertEquals(listOf(2), repository.channelsPagingSource(2).load().map { it.id })
        assertEquals(listOf(1, 3), repository.channelsFlow(1).first().map { it.id })
        assertEquals(listOf(2, 3), repository.channelsWithIds(intArrayOf(2, 3)).map { it.id })

        val hour = TimeUnit.HOURS.toMillis(1)
        db.programDao().insertAll(listOf(
            Program(1, "Old", "", "ch1", now - 5 * hour, now - 4 * hour),
            Program(3, "Next", "", "ch1", now + hour, now + 2 * hour),
            Program(2, "Now", "", "ch1", now - hour, now + hour),
            Program(4, "Other", "", "ch2", now - hour, now + hour)))
        // The programmes are inserted out of order and come back sorted by start time: Old, Now,
        // Next.
        assertEquals(listOf("Old", "Now", "Next"), repository.getPrograms("ch1").map { it.title })
        val programs = ProgramRepository(session, AuthInterceptor(), db.programDao())
        // The current programme is the one that starts before now and ends after it, which is Now.
        // A channel with no programmes gives null.
        assertEquals("Now", programs.currentProgramFor("ch1")?.title)
        assertNull(programs.currentProgramFor("ch3"))
        // A cutoff two hours back drops only Old, which lies entirely before it. Now, Next and
        // ch2's Other remain, which makes 3.
        db.programDao().deleteOlderThan(now - 2 * hour)
        assertEquals(3, db.programDao().getCount())
        assertEquals("Next", repository.programWithId(3)?.title)
    }

    @Test
    fun favouritesWithDataAndRank() = runBlocking {
        db.channelDao().insertAll(listOf(channel(7, 1, 1, "News")))
        db.movieDao().insertAll(listOf(Movie(streamId = 5, name = "Film", streamIcon = "film.png")))
        db.seriesDao().insertAll(listOf(Series(seriesId = 9, name = "Show")))
        val repository = FavoriteRepository(db.favoriteListDao())
        repository.addFavorite("live", 7)
        repository.addFavorite("movie", 5)
        // A favourite is kept even when no channel matches it.
        repository.addFavorite("live", 8)

        var all = repository.getAll().first()
        // Names and images come from the joined channel, movie or series row. Live 8 has no
        // channel, so its name is null.
        assertEquals(listOf("News", "Film", null), all.map { it.name })
        // Rank counts within each reference: live 7 gets 1, movie 5 gets 1, and live 8 gets 2.
        assertEquals(listOf(1, 1, 2), all.map { it.rank })
        assertEquals("film.png", all[1].image)

        repository.removeFavorite("live", 8)
        repository.addFavorite("series", 9)
        assertFalse(db.favoriteDao().isFavorite("live", 8))
        assertTrue(db.favoriteDao().isFavorite("series", 9))
        assertEquals(4, db.favoriteDao().getAll().size)

        all = repository.getAll().first()
        // updateAll takes the list in its new order and stores that order, so reading back gives
        // the names reversed.
        repository.updateAll(all.reversed())
        assertEquals(listOf("Show", "Film", "News"), repository.getAll().first().map { it.name })
    }

    @Test
    fun moviesByCategoryAllAndFavouritesInEachOrder() = runBlocking {
        db.movieDao().insertAll(listOf(
            Movie(streamId = 1, num = 2, name = "beta", categoryId = 1, added = 300),
            Movie(streamId = 2, num = 1, name = "Alpha", categoryId = 1, added = 100),
            Movie(streamId = 3, num = 3, name = "Gamma", categoryId = 1, added = 200),
            Movie(streamId = 4, num = 4, name = "Delta", categoryId = 2, added = 400)))
        db.movieStatusDao().insertAll(listOf(MovieStatus(2, 60_000, 90_000, "watching")))
        FavoriteRepository(db.favoriteListDao()).addFavorite("movie", 3)
        FavoriteRepository(db.favoriteListDao()).addFavorite("movie", 4)
        val repository = MovieRepository(session, AuthInterceptor(), db.movieDao())

        // Runs every SortOrder over category 1.
        val byOrder = SortOrder.values().associateWith { order -> repository.getMovies(1, order).load().map { it.streamId } }
        assertEquals(listOf(2, 1, 3), byOrder[SortOrder.DEFAULT])
        // A_TO_Z ignores case, so lowercase beta sorts between Alpha and Gamma, giving 2, 1, 3. A
        // case-sensitive order would put beta last.
        assertEquals(listOf(2, 1, 3), byOrder[SortOrder.A_TO_Z])
        assertEquals(listOf(3, 1, 2), byOrder[SortOrder.Z_TO_A])
        // DATE_ADDED puts the newest first: added 300 (stream 1), 200 (stream 3), 100 (stream 2).
        assertEquals(listOf(1, 3, 2), byOrder[SortOrder.DATE_ADDED])

        val category = repository.getMovies(1, SortOrder.DEFAULT).load()
        // Position and status are joined from MovieStatus. Only stream 2 has a row, with position
        // 60_000 and status watching.
        assertEquals(listOf(60_000L, null, null), category.map { it.position })
        assertEquals(listOf("watching", null, null), category.map { it.watchStatus })
        assertEquals(listOf(false, false, true), category.map { it.isFavorite })
        // Category -1 spans every category, so Delta, with added 400, leads.
        assertEquals(listOf(4, 1, 3, 2), repository.getMovies(-1, SortOrder.DATE_ADDED).load().map { it.streamId })
        // Category -2 returns only the favourites across categories, here in Z_TO_A order: Gamma
        // before Delta.
        val favorites = repository.getMovies(-2, SortOrder.Z_TO_A).load()
        assertEquals(listOf(3, 4), favorites.map { it.streamId })
        assertTrue(favorites.all { it.isFavorite })
        assertEquals("watching", repository.getMovie(2).watchStatus)
    }

    @Test
    fun searchOverChannelsMoviesAndSeriesAndCategoryLocks() = runBlocking {
        db.channelDao().insertAll(listOf(channel(1, 1, 1, "Sky News"), channel(2, 2, 1, "Cartoons")))
        db.movieDao().insertAll(listOf(Movie(streamId = 5, name = "The News Hour")))
        db.seriesDao().insertAll(listOf(Series(seriesId = 9, name = "newsroom"), Series(seriesId = 10, name = "Drama")))
        // The query is trimmed and matched inside names regardless of case. So " news " finds Sky
        // News, The News Hour and newsroom, and skips Cartoons and Drama.
        val results = SearchRepository(session, AuthInterceptor(), db.searchDao()).search("  news ").load()
        assertEquals(listOf("live" to 1, "movie" to 5, "series" to 9), results.map { it.type to it.id })

        db.categoryDao().insertAll(listOf(Category(1, "Live", "live"), Category(2, "Adult", "live", locked = true),
            Category(3, "Films", "movie")))
        val categories = CategoriesRepository(db.categoryDao())
        // Passing false hides locked categories, so Adult (2) is dropped; passing true includes
        // it.
        assertEquals(listOf(1), categories.getLiveCategories(false).first().map { it.id })
        assertEquals(listOf(1, 2), categories.getLiveCategories(true).first().map { it.id })
        // getCategories spans every type and still leaves out the locked category.
        assertEquals(listOf(1, 3), categories.getCategories(false).first().map { it.id })
        // Toggling Films locks it, so the list of unlocked movie categories becomes empty.
        categories.toggleLockState(Category(3, "Films", "movie"))
        assertEquals(emptyList<Int>(), categories.getMovieCategories(false).first().map { it.id })
    }

    @Test
    fun remindersExpiredAndSchedulable() = runBlocking {
        val repository = ReminderRepository(db.reminderDao())
        val hour = TimeUnit.HOURS.toMillis(1)
        val channel = Channel(id = 4, streamUrl = "http://host/live/4.ts")
        repository.createReminder(channel, Program(1, "Ended", "", "ch4", now - 2 * hour, now - hour))
        repository.createReminder(channel, Program(2, "On air", "", "ch4", now - hour, now + hour))
        val id = repository.createReminder(channel, Program(3, "Later", "d", "ch4", now + hour, now + 2 * hour))

        // Only a reminder whose programme starts after now is schedulable: Later, but not Ended or
        // On air.
        val schedulable = repository.getSchedulables()
        assertEquals(listOf(id.toInt()), schedulable.map { it.id })
        // The schedulable reminder carries programme 3 and channel 4, and takes its video URL from
        // the channel's stream URL.
        assertEquals(listOf(3, 4), schedulable.map { it.programId } + schedulable.map { it.channelId })
        assertEquals("http://host/live/4.ts", schedulable[0].videoUrl)
        // deleteExpired removes only the reminder for the programme that has ended. On air stays,
        // which leaves two rows.
        repository.deleteExpired()
        assertEquals(0, db.query("SELECT * FROM Reminder WHERE programId = 1", null).count)
        assertEquals(2, db.query("SELECT * FROM Reminder", null).count)
    }

    @Test
    fun recordingsByStatus() = runBlocking(Dispatchers.IO) {
        val dao = RecDatabase.getDatabase(context).recordingDao()
        val file = File(context.filesDir, "rec.ts").apply { writeText("data") }
        dao.insert(Recording(1, "Done", "http://host/1.ts", file.path, 60, now - 1000))
        dao.insert(Recording(2, "Waiting", "http://host/2.ts", "/none", 60, now + 1000))
        // Status can be set for one id, or for several ids in a single call.
        dao.updateStatus(1, "completed")
        dao.updateStatus(longArrayOf(2), "scheduled")
        val repository = RecordingRepository(context)

        // all() lists both recordings, with id 2 (the later time) before id 1. allCompleted lists
        // only the completed one.
        assertEquals(listOf(2, 1), repository.all().load().map { it.id })
        assertEquals(listOf("Done"), repository.allCompleted().load().map { it.title })
        assertEquals("scheduled", repository.get(2)?.status)
        // Deleting a recording removes both the file at its stored path and its row.
        repository.delete(repository.get(1)!!)
        assertFalse(file.exists())
        assertNull(repository.get(1))
    }
}
