/*
 * Turns a choice in the main menu into one of three actions, decided by the chosen entry's
 * classes. These are the account dialog, a dialog fragment built by the fragment factory, or a
 * navigation event that carries the pane and content fragments with the entry's type in both
 * arguments. The fixed list of entries lives in the companion and fills the view model's menus
 * when that view model is created.
 */
package app.navigation

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.accountinfo.AccountInfoDialog
import app.channels.ChannelsFragment
import app.favorites.FavoritesFragment
import app.guide.EpgGuideFragment
import app.recordings.RecordingsFragment
import filepicker.FilePickerFragment
import parental.ParentalCategoriesFragment
import themes.ThemesFragment
import app.settings.speedtest.SpeedTestDialogFragment
import app.eventcategories.EventCategoriesFragment
import sports.events.SportsEventsFragment
import androidx.fragment.app.DialogFragment
import app.movies.MoviesFragment
import app.search.SearchFragment
import app.series.SeriesBrowseFragment
import app.main.MenuFragment
import com.welbera.androidiptv.main.home.HomeFragment
import com.welbera.dataprovider.models.Menu
import menu.MenuAdapter
import viewmodel.ViewModelFactory

/**
 * The main screen's first menu: one entry a screen. Choosing an entry shows its navigation pane
 * and content screen (back returns here), or opens its dialog.
 */
class MainMenuFragment(factory: ViewModelFactory, adapter: MenuAdapter) : NavigationFragment(factory, adapter) {

    private val viewModel by viewModels<MainMenuViewModel> { factory }

    override val presenter: BaseViewModel
        get() = viewModel

    override fun onPositionChanged(position: Int) {}

    override fun onMenuSelected(position: Int) {
        // Positions with no entry, and entries that aren't Screen, do nothing.
        val screen = viewModel.menus.value?.getOrNull(position) as? Screen ?: return
        val content = screen.content
        // No content means the account dialog. Content that is a DialogFragment is created by
        // class name through the fragment factory and shown with the type argument, and any other
        // content is navigated to.
        if (content == null) {
            AccountInfoDialog.Builder(parentFragmentManager).withUser(sharedViewModel.user).show()
        } else if (DialogFragment::class.java.isAssignableFrom(content)) {
            (parentFragmentManager.fragmentFactory.instantiate(requireContext().classLoader, content.name) as DialogFragment)
                .apply { arguments = bundleOf("type" to screen.type) }
                .show(parentFragmentManager, null)
        } else {
            val arguments = bundleOf("type" to screen.type)
            // A null pane keeps this menu as the pane; the last value is false only for Home.
            sharedViewModel.loadingEvents.value = NavigationEvent(
                (screen.navigation ?: MainMenuFragment::class.java) to arguments,
                content to arguments,
                screen.id != HOME
            )
        }
    }

    /** An entry: its navigation pane (this menu when null) and content screen, or a dialog (the account's when no content). */
    class Screen(
        override val id: Int,
        override val name: String,
        val navigation: Class<out Fragment>?,
        val content: Class<out Fragment>?,
        val type: Int = 0
    ) : Menu

    companion object {
        const val HOME = 1
        /**
         * List order is menu order and doesn't follow the ids. A type's values mean something only
         * to the class that receives them, so one class can serve several entries, as the parental
         * screen does with 0, 1 and 2.
         */
        val screens = listOf(
            Screen(HOME, "Home", null, HomeFragment::class.java),
            Screen(2, "Live TV", MenuFragment::class.java, ChannelsFragment::class.java, type = 1),
            Screen(7, "TV Guide", MenuFragment::class.java, EpgGuideFragment::class.java, type = 1),
            Screen(3, "Movies", MenuFragment::class.java, MoviesFragment::class.java, type = 2),
            Screen(4, "Series", MenuFragment::class.java, SeriesBrowseFragment::class.java, type = 3),
            Screen(5, "Favorites", null, FavoritesFragment::class.java),
            Screen(6, "Search", null, SearchFragment::class.java),
            Screen(13, "Sports", EventCategoriesFragment::class.java, SportsEventsFragment::class.java),
            Screen(8, "Recordings", null, RecordingsFragment::class.java),
            Screen(9, "Recording Folder", null, FilePickerFragment::class.java),
            Screen(10, "Parental: Live TV", null, ParentalCategoriesFragment::class.java, type = 0),
            Screen(11, "Parental: Movies", null, ParentalCategoriesFragment::class.java, type = 1),
            Screen(12, "Parental: Series", null, ParentalCategoriesFragment::class.java, type = 2),
            Screen(15, "Themes", null, ThemesFragment::class.java),
            Screen(14, "Speed Test", null, SpeedTestDialogFragment::class.java),
            Screen(99, "Account", null, null)
        )
    }
}

class MainMenuViewModel : BaseViewModel() {
    init {
        // Fills the menu once, when the view model is created, with the companion's fixed list.
        menus.value = MainMenuFragment.screens
    }
}
