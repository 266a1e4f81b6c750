/*
 * Fetches the playlist JSON with OkHttp and maps it with Gson onto the private Playlist shape. It
 * then replaces four tables in one database transaction, keeping each category's local lock.
 * Afterwards it stamps the playlist update time and hands a second call, for the guide, to
 * XmltvParser. All of it runs on the IO dispatcher, and a missing user or server stops it before
 * any request.
 */
package app.repository

import app.core.SettingsStore
import app.network.HttpException
import app.theme.XmltvParser
import com.google.gson.Gson
import com.welbera.dataprovider.local.DPDatabase
import com.welbera.dataprovider.models.Category
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.Movie
import com.welbera.dataprovider.models.Series
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the user's playlist (categories, live channels, movies, series) from their server into
 * the database, then the XMLTV guide. Throws when either download fails.
 */
class SyncRepository(
    private val settings: SettingsStore,
    private val client: OkHttpClient,
    private val gson: Gson,
    private val db: DPDatabase
) {
    /**
     * Gson fills these fields by name from the playlist JSON.
     */
    private class Playlist(
        val categories: List<Category>,
        val channels: List<Channel>,
        val movies: List<Movie>,
        val series: List<Series>
    )

    suspend fun sync() = withContext(Dispatchers.IO) {
        val user = settings.user ?: throw IllegalStateException("No user")
        val server = settings.server ?: throw IllegalStateException("No server")
        val path = "${user.username}/${user.password}"

        /**
         * The playlist is fully downloaded and parsed before any table is touched, so a failed
         * request leaves the old data in place.
         */
        val playlist = client.newCall(Request.Builder().url("${server.url}/playlist/$path").build()).execute().use {
            if (!it.isSuccessful) throw HttpException(it)
            gson.fromJson(it.body!!.charStream(), Playlist::class.java)
        }
        // Locks set on this device outlive the sync; new categories take the server's flag.
        val locks = db.categoryDao().getAll().first().associate { it.id to it.locked }
        /**
         * The deletes and inserts commit together or not at all.
         */
        db.runInTransaction {
            listOf("Category", "Channel", "Movie", "Series").forEach {
                db.openHelper.writableDatabase.execSQL("DELETE FROM $it")
            }
            db.categoryDao().insertAll(playlist.categories.map { it.copy(locked = locks[it.id] ?: it.locked) })
            db.channelDao().insertAll(playlist.channels)
            db.movieDao().insertAll(playlist.movies)
            db.seriesDao().insertAll(playlist.series)
        }
        /**
         * Set once the playlist is stored but before the guide, so a failed guide download still
         * leaves this time updated.
         */
        settings.playlistUpdate = System.currentTimeMillis()

        XmltvParser(client.newCall(Request.Builder().url("${server.url}/xmltv/$path").build()), db.programDao()).parse()
    }
}
