/*
 * Maps each requested view model class to a constructor call with its dependencies. The settings
 * store and the Application are held directly. Repositories and the exception handler come through
 * Providers, so each is fetched only when a view model that needs it is created. A class with no
 * branch throws IllegalArgumentException, naming the class.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import app.repository.CategoriesRepository
import app.repository.FavoriteRepository
import app.repository.MovieRepository
import app.repository.SeriesRepository
import app.repository.WatchStatusRepository
import app.catchup.CatchupViewModel
import app.channels.ChannelViewModel
import app.episodes.EpisodesViewModel
import app.multiscreen.MultiscreenViewModel
import catchup.navigation.CatchupDateNavigationViewModel
import app.home.HomeViewModel
import app.navigation.MainMenuViewModel
import app.seasons.SeasonsNavigationViewModel
import app.repository.ChannelRepository
import app.repository.ProgramRepository
import app.repository.RemoteRepository
import categories.CategoriesNavigationViewModel
import chat.ChatViewModel
import kotlinx.coroutines.CoroutineExceptionHandler
import main.MainViewModel
import preview.PreviewViewModel
import androidx.lifecycle.ViewModelProvider
import app.auth.AuthViewModel
import app.core.SettingsStore
import app.login.LoginViewModel
import app.repository.AppRepository
import app.repository.AuthRepository
import javax.inject.Inject
import app.movie.player.MoviePlayerViewModel
import app.favorites.FavoritesViewModel
import app.movies.MovieListViewModel
import app.repository.SearchRepository
import app.repository.ReminderRepository
import app.guide.GuideViewModel
import app.recordings.RecordingViewModel
import filepicker.FilePickerViewModel
import parental.ParentalCategoriesViewModel
import themes.ThemesViewModel
import app.settings.speedtest.SpeedTestViewModel
import app.eventcategories.EventCategoriesViewModel
import sports.events.SportsEventsViewModel
import com.welbera.recording.RecordingRepository
import app.search.SearchViewModel
import app.series.SeriesViewModel
import app.player.PlaybackViewModel
import catchup.CatchupViewModel as CatchupPlayerViewModel
import local.LocalViewModel
import seriesplayer.SeriesViewModel as SeriesPlayerViewModel
import javax.inject.Provider
import userconfig.UserConfigViewModel

/** Builds every view model the screens ask for, with what it needs from the graph. */
class ViewModelFactory @Inject constructor(
    private val settings: SettingsStore,
    private val appRepository: Provider<AppRepository>,
    private val authRepository: Provider<AuthRepository>,
    private val application: Application,
    private val channelRepository: Provider<ChannelRepository>,
    private val programRepository: Provider<ProgramRepository>,
    private val categoriesRepository: Provider<CategoriesRepository>,
    private val remoteRepository: Provider<RemoteRepository>,
    private val handler: Provider<CoroutineExceptionHandler>,
    private val movieRepository: Provider<MovieRepository>,
    private val seriesRepository: Provider<SeriesRepository>,
    private val favoriteRepository: Provider<FavoriteRepository>,
    private val watchStatusRepository: Provider<WatchStatusRepository>,
    private val searchRepository: Provider<SearchRepository>,
    private val reminderRepository: Provider<ReminderRepository>,
    private val recordingRepository: Provider<RecordingRepository>
) : ViewModelProvider.Factory {

    /**
     * Branches compare classes exactly, so a subclass of a listed view model matches no branch and
     * falls through to the exception. The cast to T holds because each branch builds the very
     * class it matched.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        // Each get() asks the graph again; whether that returns a shared instance depends on the
        // binding's scope.
        UserConfigViewModel::class.java -> UserConfigViewModel(appRepository.get(), settings)
        SplashViewModel::class.java -> SplashViewModel(settings)
        // AuthViewModel and LoginViewModel take the same two dependencies, the auth repository and
        // the settings store.
        AuthViewModel::class.java -> AuthViewModel(authRepository.get(), settings)
        LoginViewModel::class.java -> LoginViewModel(authRepository.get(), settings)
        // MainViewModel gets the Application, which it uses for WorkManager and push
        // notifications.
        MainViewModel::class.java -> MainViewModel(application, settings, channelRepository.get(), programRepository.get())
        // PreviewViewModel, MainMenuViewModel and PlaybackViewModel take no dependencies, so every
        // call builds a bare instance.
        PreviewViewModel::class.java -> PreviewViewModel()
        CategoriesNavigationViewModel::class.java -> CategoriesNavigationViewModel(categoriesRepository.get(), settings, handler.get())
        ChatViewModel::class.java -> ChatViewModel(remoteRepository.get(), handler.get())
        MainMenuViewModel::class.java -> MainMenuViewModel()
        // MultiscreenViewModel gets the settings store and repositories but no exception handler.
        MultiscreenViewModel::class.java -> MultiscreenViewModel(categoriesRepository.get(), channelRepository.get(), settings)
        ChannelViewModel::class.java -> ChannelViewModel(channelRepository.get(), remoteRepository.get(), favoriteRepository.get(), handler.get())
        // This is app.catchup's CatchupViewModel, the catch-up list; the player's catch-up view
        // model is the one aliased as CatchupPlayerViewModel.
        CatchupViewModel::class.java -> CatchupViewModel(remoteRepository.get(), favoriteRepository.get(), settings, handler.get())
        CatchupDateNavigationViewModel::class.java -> CatchupDateNavigationViewModel(remoteRepository.get(), handler.get())
        SeasonsNavigationViewModel::class.java -> SeasonsNavigationViewModel(remoteRepository.get(), handler.get())
        // Episodes need the watch-status repository alongside favourites, unlike the seasons
        // navigation above.
        EpisodesViewModel::class.java ->
            EpisodesViewModel(remoteRepository.get(), favoriteRepository.get(), watchStatusRepository.get(), handler.get())
        // HomeViewModel takes nine dependencies, and the settings store is its last argument.
        HomeViewModel::class.java -> HomeViewModel(
            appRepository.get(), remoteRepository.get(), movieRepository.get(), favoriteRepository.get(), seriesRepository.get(),
            channelRepository.get(), watchStatusRepository.get(), handler.get(), settings
        )
        PlaybackViewModel::class.java -> PlaybackViewModel()
        // The aliased catchup.CatchupViewModel, built from the settings store alone.
        CatchupPlayerViewModel::class.java -> CatchupPlayerViewModel(settings)
        LocalViewModel::class.java -> LocalViewModel(settings)
        MoviePlayerViewModel::class.java ->
            MoviePlayerViewModel(movieRepository.get(), settings, remoteRepository.get(), watchStatusRepository.get(), handler.get())
        // The aliased seriesplayer.SeriesViewModel, which gets the settings store, the
        // watch-status repository and the handler; it is distinct from app.series.SeriesViewModel.
        SeriesPlayerViewModel::class.java -> SeriesPlayerViewModel(settings, watchStatusRepository.get(), handler.get())
        MovieListViewModel::class.java -> MovieListViewModel(
            movieRepository.get(), remoteRepository.get(), favoriteRepository.get(), watchStatusRepository.get(), settings, handler.get()
        )
        // app.series.SeriesViewModel, the series list, which gets six dependencies, the handler
        // last.
        SeriesViewModel::class.java -> SeriesViewModel(
            remoteRepository.get(), seriesRepository.get(), watchStatusRepository.get(), favoriteRepository.get(), settings, handler.get()
        )
        FavoritesViewModel::class.java -> FavoritesViewModel(
            remoteRepository.get(), favoriteRepository.get(), channelRepository.get(), movieRepository.get(), seriesRepository.get(),
            watchStatusRepository.get(), settings, handler.get()
        )
        SearchViewModel::class.java -> SearchViewModel(
            searchRepository.get(), channelRepository.get(), movieRepository.get(), seriesRepository.get(), remoteRepository.get(),
            favoriteRepository.get(), watchStatusRepository.get(), settings, handler.get()
        )
        // GuideViewModel is the only branch that takes the recording and reminder repositories
        // together, and it gets no exception handler.
        GuideViewModel::class.java -> GuideViewModel(
            application, settings, channelRepository.get(), favoriteRepository.get(), recordingRepository.get(),
            reminderRepository.get(), remoteRepository.get()
        )
        // RecordingViewModel and SpeedTestViewModel below also receive the Application.
        RecordingViewModel::class.java -> RecordingViewModel(application, recordingRepository.get(), channelRepository.get(), handler.get())
        FilePickerViewModel::class.java -> FilePickerViewModel(settings)
        ParentalCategoriesViewModel::class.java -> ParentalCategoriesViewModel(categoriesRepository.get(), handler.get())
        EventCategoriesViewModel::class.java -> EventCategoriesViewModel(remoteRepository.get(), handler.get())
        // Arguments follow SportsEventsViewModel's constructor order: remote repository,
        // favourites, then handler.
        SportsEventsViewModel::class.java -> SportsEventsViewModel(remoteRepository.get(), favoriteRepository.get(), handler.get())
        SpeedTestViewModel::class.java -> SpeedTestViewModel(application, remoteRepository.get())
        // ThemesViewModel gets the app repository as well as the remote one, and the settings
        // store in third place.
        ThemesViewModel::class.java -> ThemesViewModel(remoteRepository.get(), appRepository.get(), settings, favoriteRepository.get(), handler.get())
        else -> throw IllegalArgumentException("Unknown view model $modelClass")
    } as T
}
