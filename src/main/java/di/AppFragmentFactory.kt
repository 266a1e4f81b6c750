/*
 * Supplies constructor arguments to fragments that have no no-argument constructor. The fragment
 * manager calls instantiate() whenever it creates or re-creates a fragment from its class name.
 * Each branch builds a fresh fragment with the injected ViewModelFactory and, where needed, a new
 * adapter. Classes not listed fall back to the default reflective creation, so any fragment whose
 * constructor takes arguments needs a branch here.
 */
package di

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import app.catchup.CatchupFragment
import app.catchup.CatchupAdapter
import app.channellist.ChannelAdapter
import app.channels.ChannelsFragment
import app.episodes.EpisodesFragment
import catchup.navigation.CatchupDateFragment
import app.main.MenuFragment
import app.navigation.MainMenuFragment
import app.navigation.NavigationFragment
import app.seasons.SeasonsNavigationFragment
import chat.ChatFragment
import com.welbera.androidiptv.main.home.HomeFragment
import javax.inject.Inject
import app.adapter.SeriesAdapter
import app.adapters.FavoritesAdapter
import app.adapters.MovieAdapter
import app.favorites.FavoritesFragment
import app.guide.EpgGuideFragment
import app.recordinglist.RecordingsAdapter
import app.recordings.RecordingsFragment
import filepicker.FileListAdapter
import filepicker.FilePickerFragment
import parental.CategoryLockAdapter
import app.adapters.ThemeAdapter
import themes.ThemesFragment
import app.settings.speedtest.SpeedTestDialogFragment
import app.eventcategories.EventCategoriesFragment
import sports.events.SportsEventsFragment
import parental.ParentalCategoriesFragment
import app.movies.MoviesFragment
import app.search.SearchFragment
import app.series.SeriesBrowseFragment
import search.SearchAdapter
import menu.MenuAdapter
import viewmodel.ViewModelFactory

/** Builds the main screen's fragments, whose constructors take the view model factory and adapters. */
class AppFragmentFactory @Inject constructor(private val factory: ViewModelFactory) : FragmentFactory() {
    /**
     * loadFragmentClass turns the name into a Class, or throws when that class cannot be loaded,
     * so the when can match it by identity.
     */
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
        when (loadFragmentClass(classLoader, className)) {
            // A request for NavigationFragment yields a MainMenuFragment, so both names produce
            // the same screen.
            NavigationFragment::class.java, MainMenuFragment::class.java -> MainMenuFragment(factory, MenuAdapter())
            MenuFragment::class.java -> MenuFragment(factory, MenuAdapter())
            SeasonsNavigationFragment::class.java -> SeasonsNavigationFragment(factory, MenuAdapter())
            HomeFragment::class.java -> HomeFragment(factory)
            EpisodesFragment::class.java -> EpisodesFragment(factory)
            ChatFragment::class.java -> ChatFragment(factory)
            // Adapters are created anew for each fragment, so no two fragment instances share one.
            ChannelsFragment::class.java -> ChannelsFragment(factory, ChannelAdapter())
            // CatchupDateFragment and EventCategoriesFragment use MenuAdapter, like the menu
            // fragments.
            CatchupDateFragment::class.java -> CatchupDateFragment(factory, MenuAdapter())
            CatchupFragment::class.java -> CatchupFragment(factory, CatchupAdapter())
            MoviesFragment::class.java -> MoviesFragment(factory, MovieAdapter())
            SeriesBrowseFragment::class.java -> SeriesBrowseFragment(factory, SeriesAdapter())
            FavoritesFragment::class.java -> FavoritesFragment(factory, FavoritesAdapter())
            SearchFragment::class.java -> SearchFragment(factory, SearchAdapter())
            EpgGuideFragment::class.java -> EpgGuideFragment(factory)
            RecordingsFragment::class.java -> RecordingsFragment(factory, RecordingsAdapter())
            FilePickerFragment::class.java -> FilePickerFragment(factory, FileListAdapter())
            ParentalCategoriesFragment::class.java -> ParentalCategoriesFragment(factory, CategoryLockAdapter())
            EventCategoriesFragment::class.java -> EventCategoriesFragment(factory, MenuAdapter())
            SportsEventsFragment::class.java -> SportsEventsFragment(factory)
            SpeedTestDialogFragment::class.java -> SpeedTestDialogFragment(factory)
            // ThemesFragment takes its adapter first and the factory second, unlike the other
            // fragments.
            ThemesFragment::class.java -> ThemesFragment(ThemeAdapter(), factory)
            else -> super.instantiate(classLoader, className)
        }
}
