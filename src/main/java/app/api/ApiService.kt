/*
 * Declares the backend's HTTP calls for Retrofit as suspending functions. Each call returns the
 * common ApiResponse envelope, whose success flag and data the caller reads. Per-app lists take
 * the app id as a path segment. Uploads are form fields named data, and they return the merged
 * result. create builds the service on a given base URL and OkHttp client, and uses one Gson whose
 * date pattern parses every Date in the answers.
 */
package app.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.welbera.dataprovider.models.AppItem
import com.welbera.dataprovider.models.AppTheme
import com.welbera.dataprovider.models.Catchup
import com.welbera.dataprovider.models.Episode
import com.welbera.dataprovider.models.EventCategory
import com.welbera.dataprovider.models.Favorite
import com.welbera.dataprovider.models.Message
import com.welbera.dataprovider.models.MovieInfo
import com.welbera.dataprovider.models.PlayerItem
import com.welbera.dataprovider.models.Season
import com.welbera.dataprovider.models.Section
import com.welbera.dataprovider.models.SectionItem
import com.welbera.dataprovider.models.SeriesInfo
import com.welbera.dataprovider.models.Server
import com.welbera.dataprovider.models.SportsEvent
import com.welbera.dataprovider.models.User
import com.welbera.dataprovider.models.UserConfig
import com.welbera.dataprovider.models.WatchStatusData
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import java.util.Date

/** Every answer of the backend: whether the call succeeded, and its data. */
class ApiResponse<T>(
    val success: Boolean = false,
    val data: T? = null,
    val message: String? = null
) {
    /**
     * Mirrors success. Every parameter has a default, so Kotlin generates a no-argument
     * constructor that Gson can use, and a body without a success field reads as not successful.
     */
    val isSuccessful: Boolean
        get() = success
}

/** The token's expiry comes as text in the pattern yyyy-MM-dd HH:mm:ss. */
class LoginResponse(
    val token: String? = null,
    val expires: String? = null,
    val type: String? = null,
    val server: Server? = null,
    val user: User? = null
)

class Profile(val user: User, val server: Server?)

class ConfigResponse(val userConfig: UserConfig?)

/**
 * The IPTV backend. The app id and credentials, and every uploaded payload, are sent encrypted
 * (StringCipher).
 */
interface ApiService {

    /**
     * Sent as a form body with three fields. The token and account come back inside data.
     */
    @FormUrlEncoded
    @POST("api/login")
    suspend fun login(
        @Field("app") app: String,
        @Field("username") username: String,
        @Field("password") password: String
    ): ApiResponse<LoginResponse>

    @GET("api/profile")
    suspend fun getProfile(): ApiResponse<Profile>

    /**
     * A read by app id, despite the name.
     */
    @GET("api/config/{app}")
    suspend fun updateConfig(@Path("app") appId: String): ApiResponse<ConfigResponse>

    @GET("api/sections/{app}")
    suspend fun sections(@Path("app") appId: String): ApiResponse<List<Section>>

    @GET("api/sections/items/{id}")
    suspend fun sectionItems(@Path("id") id: Int): ApiResponse<List<SectionItem>>

    @GET("api/apps/{app}")
    suspend fun apps(@Path("app") appId: String): ApiResponse<List<AppItem>>

    @GET("api/apps/info/{id}")
    suspend fun appInfo(@Path("id") id: Int): ApiResponse<AppItem>

    @GET("api/themes/{app}")
    suspend fun themes(@Path("app") appId: String): ApiResponse<List<AppTheme>>

    @GET("api/themes/info/{id}")
    suspend fun themeInfo(@Path("id") id: Int): ApiResponse<AppTheme>

    @GET("api/players/{app}")
    suspend fun syncPlayers(@Path("app") appId: String): ApiResponse<List<PlayerItem>>

    @GET("api/events/categories")
    suspend fun getEventCategories(): ApiResponse<List<EventCategory>>

    /**
     * Each date is parsed with the Gson date pattern set in create.
     */
    @GET("api/events/dates")
    suspend fun getEventDates(): ApiResponse<List<Date>>

    @GET("api/events/dates/{category}")
    suspend fun getEventDatesByCategory(@Path("category") categoryId: Int): ApiResponse<List<Date>>

    /**
     * The date goes into the path as the caller formats it.
     */
    @GET("api/events/on/{date}")
    suspend fun getEventsOnDate(@Path("date") date: String): ApiResponse<List<SportsEvent>>

    @GET("api/events/on/{date}/{category}")
    suspend fun getEventsOnDateByCategory(
        @Path("date") date: String,
        @Path("category") categoryId: Int
    ): ApiResponse<List<SportsEvent>>

    /** Catch-ups of one channel by day, the days as yyyyMMdd. */
    @GET("api/catchup/{stream}")
    suspend fun getCatchups(@Path("stream") streamId: Int): ApiResponse<LinkedHashMap<String, List<Catchup>>>

    @GET("api/series/{id}/seasons")
    suspend fun getSeasons(@Path("id") seriesId: Int): ApiResponse<List<Season>>

    @GET("api/series/{id}/seasons/{season}")
    suspend fun getEpisodes(@Path("id") seriesId: Int, @Path("season") season: Int): ApiResponse<List<Episode>>

    @GET("api/movies/{id}")
    suspend fun getMovieInfo(@Path("id") movieId: Int): ApiResponse<MovieInfo>

    @GET("api/series/{id}")
    suspend fun getSeriesInfo(@Path("id") seriesId: Int): ApiResponse<SeriesInfo>

    @GET("api/messages")
    suspend fun getMessages(): ApiResponse<List<Message>>

    @FormUrlEncoded
    @POST("api/messages")
    suspend fun sendMessage(@Field("data") data: String): ApiResponse<Message>

    /** The id of one message, or "all". */
    @POST("api/messages/{id}/read")
    suspend fun updateReadStatus(@Path("id") id: Any): ApiResponse<Any>

    @FormUrlEncoded
    @POST("api/report")
    suspend fun sendReport(@Field("data") data: String): ApiResponse<Any>

    @FormUrlEncoded
    @POST("api/favorites")
    suspend fun syncFavorites(@Field("data") data: String): ApiResponse<List<Favorite>>

    @FormUrlEncoded
    @POST("api/watch-status")
    suspend fun syncWatchStatus(@Field("data") data: String): ApiResponse<WatchStatusData>

    companion object {
        // One pattern for both directions: Date fields in answers are parsed with it, and any Date
        // that is sent is written with it.
        val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()

        // Retrofit requires the base URL to end with a slash. The relative paths resolve under it,
        // so a base path of /v1/ turns api/login into /v1/api/login.
        fun create(baseUrl: String, client: OkHttpClient): ApiService = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ApiService::class.java)
    }
}
