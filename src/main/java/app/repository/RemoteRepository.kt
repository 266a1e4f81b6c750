/*
 * Wraps remote API calls for sports events, catch-ups, series, movies, messages and sync, and
 * merges their results with local database state. Every method first calls applyStoredToken and,
 * except sendReport, runs on the IO dispatcher. Fetched models get watch position, status,
 * duration and favorite flags copied from the DAOs, and events get a channel attached. Outgoing
 * payloads are serialized with Gson and encrypted before sending, and sync responses are written
 * back through insertAll. An unsuccessful response or missing data becomes an empty collection,
 * null or false.
 */
package app.repository

import com.google.gson.Gson
import com.welbera.dataprovider.local.DPDatabase
import com.welbera.dataprovider.models.Catchup
import com.welbera.dataprovider.models.Episode
import com.welbera.dataprovider.models.EventCategory
import com.welbera.dataprovider.models.Message
import com.welbera.dataprovider.models.MovieInfo
import com.welbera.dataprovider.models.Report
import com.welbera.dataprovider.models.Season
import com.welbera.dataprovider.models.SeriesInfo
import com.welbera.dataprovider.models.SportsEvent
import com.welbera.dataprovider.models.WatchStatusData
import dao.ChannelDao
import dao.FavoriteDao
import dao.MovieStatusDao
import dao.SeriesStatusDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.api.ApiService
import app.network.AuthInterceptor
import app.theme.StringCipher
import app.theme.DateUtils
import app.core.SettingsStore
import java.util.Date

/**
 * The database is used only to obtain the four DAOs below, while settings and authInterceptor go
 * straight to BaseRepository.
 */
class RemoteRepository(
    settings: SettingsStore,
    authInterceptor: AuthInterceptor,
    private val api: ApiService,
    db: DPDatabase,
    private val aes: StringCipher,
    private val gson: Gson,
) : BaseRepository(settings, authInterceptor) {

    private val favoriteDao: FavoriteDao = db.favoriteDao()
    private val movieStatusDao: MovieStatusDao = db.movieStatusDao()
    private val seriesStatusDao: SeriesStatusDao = db.seriesStatusDao()
    private val channelDao: ChannelDao = db.channelDao()

    suspend fun eventCategories(): List<EventCategory> = withContext(Dispatchers.IO) {
        applyStoredToken()
        api.getEventCategories().data ?: emptyList()
    }

    suspend fun eventDates(categoryId: Int): List<Date> = withContext(Dispatchers.IO) {
        applyStoredToken()
        // A categoryId of zero or less selects the unfiltered endpoint, so 0 fetches dates for all
        // categories and 3 fetches them only for category 3.
        val response = if (categoryId <= 0) api.getEventDates() else api.getEventDatesByCategory(categoryId)
        response.data?.toList() ?: emptyList()
    }

    suspend fun eventsOnDate(date: String, categoryId: Int): List<SportsEvent> = withContext(Dispatchers.IO) {
        applyStoredToken()
        val response = if (categoryId <= 0) api.getEventsOnDate(date) else api.getEventsOnDateByCategory(date, categoryId)
        // Missing data returns early, which skips both the channel lookup and the sort.
        val events = response.data ?: return@withContext emptyList()

        // Attach the first linked channel to each event
        for (event in events) {
            val channelIds = event.channelIds
            if (channelIds.isNotEmpty()) {
                // Only the first linked id is looked up, so an event with channelIds [7, 9] gets
                // channel 7, and events with no ids keep their existing channel value.
                val channel = channelDao.findById(channelIds[0])
                event.channel = channel
            }
        }
        // Events are sorted by start time, and because sortedWith is stable, events with equal
        // times stay in API order.
        events.sortedWith(SportsEventComparator())
    }

    suspend fun eventsOnDate(date: Date, categoryId: Int): List<SportsEvent> = withContext(Dispatchers.IO) {
        // Formats the date as yyyy-MM-dd and delegates to the String overload, which applies the
        // token itself.
        eventsOnDate(DateUtils.format(date.time, "yyyy-MM-dd"), categoryId)
    }

    suspend fun getCatchups(streamId: Int): Map<String, List<Catchup>> = withContext(Dispatchers.IO) {
        applyStoredToken()
        val response = api.getCatchups(streamId)
        if (response.isSuccessful) {
            // An unsuccessful response and null data both produce an empty LinkedHashMap.
            response.data ?: linkedMapOf()
        } else linkedMapOf()
    }

    suspend fun getEpisodes(seriesId: Int, seasonNumber: Int): List<Episode> = withContext(Dispatchers.IO) {
        applyStoredToken()
        val response = api.getEpisodes(seriesId, seasonNumber)
        if (!response.isSuccessful) return@withContext emptyList()

        val episodes = response.data ?: return@withContext emptyList()

        for (episode in episodes) {
            // Each episode is stamped with the requested seriesId.
            episode.seriesId = seriesId
            // Status rows are keyed by episode id, and without a stored row the episode keeps the
            // position, status and duration the API returned.
            val status = seriesStatusDao.findById(episode.id)
            status?.let {
                episode.position = it.position
                episode.watchStatus = it.status
                episode.duration = it.duration
            }
        }
        episodes
    }

    suspend fun getMovieInfo(movieId: Int): MovieInfo? = withContext(Dispatchers.IO) {
        applyStoredToken()
        // Unlike getEpisodes, isSuccessful is not checked here, so only null data leads to a null
        // result.
        val movieInfo = api.getMovieInfo(movieId).data ?: return@withContext null

        val status = movieStatusDao.findById(movieId)
        status?.let {
            movieInfo.position = it.position
            movieInfo.watchStatus = it.status
            movieInfo.duration = it.duration
        }
        // The favorite lookup uses the type key "movie", while getSeriesInfo uses "series" for the
        // same table.
        movieInfo.favorite = favoriteDao.isFavorite("movie", movieId)
        movieInfo
    }

    suspend fun getSeasons(seriesId: Int): List<Season> = withContext(Dispatchers.IO) {
        applyStoredToken()
        val response = api.getSeasons(seriesId)
        if (response.isSuccessful) response.data ?: emptyList() else emptyList()
    }

    suspend fun getSeriesInfo(seriesId: Int): SeriesInfo? = withContext(Dispatchers.IO) {
        applyStoredToken()
        val seriesInfo = api.getSeriesInfo(seriesId).data ?: return@withContext null
        seriesInfo.favorite = favoriteDao.isFavorite("series", seriesId)
        seriesInfo
    }

    suspend fun messages(): List<Message> = withContext(Dispatchers.IO) {
        applyStoredToken()
        api.getMessages().data ?: emptyList()
    }

    /**
     * There is no withContext here, so serialization, encryption and the call run on the caller's
     * dispatcher.
     */
    suspend fun sendReport(report: Report): Boolean {
        applyStoredToken()
        // The report is turned into JSON first and then encrypted, so only cipher text is passed
        // to the API.
        val encrypted = aes.encrypt(gson.toJson(report))
        return api.sendReport(encrypted).isSuccessful
    }

    suspend fun sendMessage(text: String): Message? = withContext(Dispatchers.IO) {
        applyStoredToken()
        val encrypted = aes.encrypt(text)
        val response = api.sendMessage(encrypted)
        if (response.isSuccessful) response.data else null
    }

    suspend fun syncFavorites(): Boolean = withContext(Dispatchers.IO) {
        applyStoredToken()
        val favorites = favoriteDao.getAll()
        val encrypted = aes.encrypt(gson.toJson(favorites))
        val response = api.syncFavorites(encrypted)
        if (response.isSuccessful) {
            val serverFavorites = response.data
            // Server favorites are inserted on top of local rows, and nothing here deletes local
            // rows that are missing from the server list.
            serverFavorites?.let { favoriteDao.insertAll(it) }
        }
        // The result reflects only response success, so it is true even when the server sent no
        // data.
        response.isSuccessful
    }

    suspend fun syncWatchStatus(): Boolean = withContext(Dispatchers.IO) {
        applyStoredToken()
        val movies = movieStatusDao.getAll()
        val series = seriesStatusDao.getAll()
        // Movie and series statuses are sent together in one encrypted payload, and a successful
        // reply writes both lists back.
        val payload = WatchStatusData(movies, series)
        val encrypted = aes.encrypt(gson.toJson(payload))
        val response = api.syncWatchStatus(encrypted)
        if (response.isSuccessful) {
            response.data?.let { data ->
                movieStatusDao.insertAll(data.movies)
                seriesStatusDao.insertAll(data.series)
            }
        }
        response.isSuccessful
    }

    suspend fun updateReadStatus(id: Int): Boolean = withContext(Dispatchers.IO) {
        applyStoredToken()
        // -1 marks every message as read
        val targetId = if (id == -1) "all" else id
        api.updateReadStatus(targetId).isSuccessful
    }

    /**
     * Orders events by ascending startTime using compareValues.
     */
    private class SportsEventComparator : Comparator<SportsEvent> {
        override fun compare(o1: SportsEvent, o2: SportsEvent): Int {
            return compareValues(o1.startTime, o2.startTime)
        }
    }
}
