/*
 * Dagger bindings for the whole app. The settings, the auth interceptor, the OkHttp client, the
 * API service, the Room database and the worker factory are singletons made once per component.
 * Everything else is built at each injection, so the repositories are fresh objects that share
 * those singletons and the database's DAOs.
 */
package di

import android.app.Application
import android.content.Context
import androidx.room.Room
import app.api.ApiService
import app.core.AppDirs
import app.core.SettingsStore
import app.core.setting
import app.network.AuthInterceptor
import app.repository.AppRepository
import app.repository.AuthRepository
import app.repository.CategoriesRepository
import app.repository.ChannelRepository
import app.repository.FavoriteRepository
import app.repository.MovieRepository
import app.repository.ReminderRepository
import app.repository.SearchRepository
import com.welbera.recording.RecordingRepository
import app.repository.SeriesRepository
import app.repository.WatchStatusRepository
import androidx.fragment.app.FragmentFactory
import main.OptionAdapter
import app.media.VideoPlayer
import app.repository.ProgramRepository
import app.repository.RemoteRepository
import app.repository.SyncRepository
import app.storage.Shelf
import app.theme.SessionStore
import app.theme.StringCipher
import com.boxmasterqd.qd.R
import com.google.gson.Gson
import com.welbera.androidiptv.workmanager.ConfigWorker
import com.welbera.androidiptv.workmanager.ExternalPlayerWorker
import com.welbera.androidiptv.workmanager.FavoriteWorker
import com.welbera.androidiptv.workmanager.SyncWorker
import com.welbera.dataprovider.local.DPDatabase
import dagger.Module
import dagger.Provides
import kotlinx.coroutines.CoroutineExceptionHandler
import okhttp3.OkHttpClient
import javax.inject.Singleton
import worker.AppWorkerFactory

@Module
class AppModule {

    /**
     * Settings live in the private SharedPreferences file "settings", wrapped by Shelf.
     */
    @Provides
    @Singleton
    fun settings(app: Application) = SettingsStore(Shelf(app.getSharedPreferences("settings", Context.MODE_PRIVATE)))

    /**
     * Binds SessionStore to the singleton SettingsStore, so both types reach the same object.
     */
    @Provides
    fun session(settings: SettingsStore): SessionStore = settings

    /**
     * One interceptor instance goes into the OkHttp client and into every repository that takes
     * it, so they all hold the same object.
     */
    @Provides
    @Singleton
    fun authInterceptor() = AuthInterceptor()

    @Provides
    @Singleton
    fun client(interceptor: AuthInterceptor): OkHttpClient = OkHttpClient.Builder().addInterceptor(interceptor).build()

    /** The backend's address: the stored api_url setting, else the api_url resource. */
    @Provides
    @Singleton
    fun api(app: Application, client: OkHttpClient): ApiService {
        // Because the API service is a singleton, it reads the address once, at first injection,
        // and a later change to the setting does not reach it.
        return ApiService.create(app.setting("api_url", R.string.api_url), client)
    }

    @Provides
    fun gson(): Gson = ApiService.gson

    /**
     * Unscoped, so each injection gets a new StringCipher over AppDirs.key.
     */
    @Provides
    fun cipher() = StringCipher(AppDirs.key)

    /**
     * The main data lives in "iptv.db", separate from the database that holds the recordings.
     */
    @Provides
    @Singleton
    fun database(app: Application) = Room.databaseBuilder(app, DPDatabase::class.java, "iptv.db").build()

    /**
     * Each repository provider takes its DAOs from the singleton DPDatabase.
     */
    @Provides
    fun channelRepository(db: DPDatabase) = ChannelRepository(db.channelDao(), db.programDao())

    @Provides
    fun programRepository(settings: SessionStore, interceptor: AuthInterceptor, db: DPDatabase) =
        ProgramRepository(settings, interceptor, db.programDao())

    @Provides
    fun categoriesRepository(db: DPDatabase) = CategoriesRepository(db.categoryDao())

    @Provides
    fun movieRepository(settings: SessionStore, interceptor: AuthInterceptor, db: DPDatabase) =
        MovieRepository(settings, interceptor, db.movieDao())

    @Provides
    fun seriesRepository(db: DPDatabase) = SeriesRepository(db.seriesDao())

    @Provides
    fun reminderRepository(db: DPDatabase) = ReminderRepository(db.reminderDao())

    /**
     * RecordingRepository takes the Application rather than a DAO.
     */
    @Provides
    fun recordingRepository(app: Application) = RecordingRepository(app)

    @Provides
    fun searchRepository(settings: SessionStore, interceptor: AuthInterceptor, db: DPDatabase) =
        SearchRepository(settings, interceptor, db.searchDao())

    @Provides
    fun favoriteRepository(db: DPDatabase) = FavoriteRepository(db.favoriteListDao())

    @Provides
    fun watchStatusRepository(db: DPDatabase) = WatchStatusRepository(db.movieStatusDao(), db.seriesStatusDao())

    @Provides
    fun fragmentFactory(factory: AppFragmentFactory): FragmentFactory = factory

    @Provides
    fun optionAdapter() = OptionAdapter()

    @Provides
    fun player() = VideoPlayer()

    /**
     * Errors caught by this handler are only printed.
     */
    @Provides
    fun handler() = CoroutineExceptionHandler { _, error -> error.printStackTrace() }

    /**
     * The app id comes from the app_id string resource, and themes go to AppDirs' themes
     * directory.
     */
    @Provides
    fun appRepository(app: Application, api: ApiService, interceptor: AuthInterceptor, settings: SessionStore, db: DPDatabase) =
        AppRepository(api, interceptor, settings, app.getString(R.string.app_id), db, AppDirs.getThemesDir(app))

    @Provides
    fun authRepository(app: Application, settings: SessionStore, interceptor: AuthInterceptor, cipher: StringCipher, api: ApiService) =
        AuthRepository(settings, interceptor, cipher, app.getString(R.string.app_id), api)

    /**
     * This provider and syncRepository take SettingsStore where most take SessionStore, but both
     * types resolve to the same singleton.
     */
    @Provides
    fun remoteRepository(settings: SettingsStore, interceptor: AuthInterceptor, api: ApiService, db: DPDatabase, cipher: StringCipher, gson: Gson) =
        RemoteRepository(settings, interceptor, api, db, cipher, gson)

    @Provides
    fun syncRepository(settings: SettingsStore, client: OkHttpClient, gson: Gson, db: DPDatabase) =
        SyncRepository(settings, client, gson, db)

    /**
     * The keys are the workers' fully qualified class names, and each value is a factory that
     * already holds that worker's dependencies. As a singleton, the map is built only once.
     */
    @Provides
    @Singleton
    fun workerFactory(app: AppRepository, remote: RemoteRepository, sync: SyncRepository, settings: SettingsStore) =
        AppWorkerFactory(
            mapOf(
                SyncWorker::class.java.name to SyncWorker.SyncWorkerFactory(sync, settings),
                ConfigWorker::class.java.name to ConfigWorker.ConfigWorkerFactory(app),
                ExternalPlayerWorker::class.java.name to ExternalPlayerWorker.ExternalPlayerWorkerFactory(app),
                FavoriteWorker::class.java.name to FavoriteWorker.FavoriteWorkerFactory(remote)
            )
        )
}
