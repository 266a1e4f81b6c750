/*
 * Shows details for a selected movie, series, episode or app, and drives playback and context
 * menus for it. Subclasses supply the view model and the DetailsView. When the view is created,
 * the fragment observes the presenter's status and item streams, writes text to the view and sends
 * backdrops to the main view model, which is scoped to the parent fragment. A play request either
 * navigates to the built-in player or starts an external player app through a launcher registered
 * in onCreate, and that launcher's result passes saved positions back to the presenter. The menu
 * dialogs turn numeric item ids into playback, favorite, sort-order and report actions.
 */
package app.details

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.navigation.fragment.findNavController
import com.welbera.androidiptv.views.DetailsView
import com.welbera.dataprovider.models.AppItem
import com.welbera.dataprovider.models.Episode
import com.welbera.dataprovider.models.MovieInfo
import com.welbera.dataprovider.models.MovieResult
import com.welbera.dataprovider.models.PlayerItem
import com.welbera.dataprovider.models.SeriesInfo
import com.welbera.dataprovider.models.SeriesResult
import com.welbera.dataprovider.models.SortOrder
import app.core.Backdrop
import app.core.episodeProgress
import app.core.movieRating
import app.core.movieYear
import app.core.seriesRating
import app.core.seriesYear
import app.core.startPlayer
import app.core.watchProgress
import viewmodel.ViewModelFactory
import app.episodes.EpisodesFragment
import app.menu.MenuItem
import app.menu.OptionItem
import app.navigation.NavigationEvent
import app.seasons.SeasonsNavigationFragment
import app.theme.PlayerDefaults
import app.theme.buildEpisodeUrl
import app.theme.formatEpisodeDate
import app.theme.formatMovieDate
import app.theme.formatProgress
import dialogs.MenuDialog
import dialogs.ReportStreamDialogFragment
import main.MainViewModel
import main.PlayerDirections

/**
 * Subclasses must provide viewModel and detailsView; everything else here reads them through
 * presenter and mainViewModel.
 */
abstract class BaseDetailsFragment(val viewModelFactory: ViewModelFactory) : Fragment() {

    /** The screen's own view model, which also presents the details. */
    abstract val viewModel: DetailsViewModel
    /**
     * Defaults to viewModel; a subclass can override it to send binding, menus and status updates
     * to a different DetailsViewModel.
     */
    open val presenter: DetailsViewModel get() = viewModel
    abstract val detailsView: DetailsView

    /**
     * Resolved lazily from the parent fragment's ViewModelStore, so fragments under the same
     * parent share one instance; first access throws if this fragment has no parent.
     */
    val mainViewModel: MainViewModel by createViewModelLazy(
        MainViewModel::class, OwnerStoreProvider { requireParentFragment() }
    ) { viewModelFactory }

    /**
     * Assigned in onCreate; playMovie and playSeason throw if they are called before that.
     */
    private lateinit var playerLauncher: ActivityResultLauncher<Intent>
    /**
     * Reads the position and content URI that the external player returns and records them as
     * watch progress for a movie or a series episode; results other than RESULT_OK are ignored.
     */
    private fun onPlayerResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.apply {
                // Some players return no data URI, so the URI is rebuilt from the "extra_uri"
                // string extra.
                if (data == null) {
                    data = getStringExtra("extra_uri")?.let { Uri.parse(it) }
                }
                // Tries the int "position" extra first; -1 means it is absent, so the long
                // "extra_position" is used, which can itself stay -1.
                val position = getIntExtra("position", -1).toLong()
                    .takeIf { it != -1L }
                    ?: getLongExtra("extra_position", -1)
                // Example: the segment "4521.mkv" loses trailing characters up to the dot
                // ("4521."), then the dot itself, giving 4521. A segment without a dot becomes
                // empty and toInt throws.
                data?.let { uri ->
                    // the last path segment holds the id followed by a file extension
                    val id: Int = uri.pathSegments
                        .last().dropLastWhile { it != '.' }
                        .dropLast(1).toInt()
                    // The first path segment picks the media kind; any other value is ignored, and
                    // series updates need a valid initialIndex, where -1 means none.
                    when (uri.pathSegments[0]) {
                        "movie" -> presenter.updateMovieStatus(
                            id,
                            position
                        )

                        "series" -> if (presenter.initialIndex != -1) presenter.updateSeriesStatus(
                            presenter.initialIndex,
                            id,
                            position
                        )
                    }
                }
            }
        }
    }

    /**
     * A status title becomes a backdrop with only the video field set, which replaces any image
     * backdrop.
     */
    private fun onTitleChanged(title: String) {
        mainViewModel.playerSource.setValue(Backdrop(image = null, video = title))
    }

    /**
     * Renders the presenter's current item by its runtime type; null or other types leave the view
     * untouched except for the logo, which is always updated last from selectedKey.
     */
    private fun bindDetails(content: Any?) {
        when (content) {
            is MovieInfo -> {
                val backdropUrl = content.backdropPath
                detailsView.clear()
                if (presenter.selectedKey == null) {
                    detailsView.setLine1(content.name)
                }
                // An item being watched shows its progress before the date, for example
                // "<progress> <watch progress> <date>"; any other status shows the date alone.
                val date = if (content.watchStatus == "watching") "${formatProgress(content.position)} ${
                    watchProgress(content)
                } ${formatMovieDate(content)}" else formatMovieDate(content)
                detailsView.setLine2("${movieYear(content)} ${movieRating(content)}  $date")
                detailsView.setLine3(content.plot)
                mainViewModel.playerSource.setValue(Backdrop(image = backdropUrl))
                // A null or blank trailer id sends no request.
                content.youtubeTrailer
                    ?.also { youtubeID ->
                        if (!youtubeID.isBlank()) {
                            presenter.requestTrailer(youtubeID)
                        }
                    }
            }

            is SeriesInfo -> {
                val backdropUrl = content.backdropPath
                detailsView.clear()
                if (presenter.selectedKey == null) {
                    detailsView.setLine1(content.name)
                }
                detailsView.setLine2("${seriesYear(content)} ${seriesRating(content)}    ${content.seasonCount} Seasons")
                detailsView.setLine3(content.plot)
                mainViewModel.playerSource.setValue(Backdrop(image = backdropUrl))
                if (!content.youtubeTrailer.isBlank()) {
                    presenter.requestTrailer(content.youtubeTrailer)
                }
            }

            is Episode -> {
                // When the episode has no info or no image, the backdrop gets an empty string as
                // its image.
                val backdropUrl = content.info?.image.orEmpty()
                detailsView.clear()
                detailsView.setLine1(content.title)
                val date = if (content.watchStatus == "watching") "${formatProgress(content.position)} ${
                    episodeProgress(content)
                } ${formatEpisodeDate(content)}" else formatEpisodeDate(content)
                detailsView.setLine2("Season ${content.season}, Episode ${content.episodeNum} , $date")
                detailsView.setLine3(content.info?.plot)
                mainViewModel.playerSource.setValue(Backdrop(image = backdropUrl))
            }

            is AppItem -> {
                detailsView.clear()
                detailsView.setLine1(content.name)
                detailsView.setLine2(null)
                detailsView.setLine3(content.description)
            }
        }
        detailsView.setLogo(presenter.selectedKey)
    }

    /**
     * Uses the built-in player when no favorite package is set and no explicit player was chosen;
     * otherwise it starts an external app, where an explicit playerItem overrides the favorite.
     * playFromStart is negated into the resume flag, so false means continue from movie.position.
     */
    fun playMovie(
            movie: MovieResult,
            playFromStart: Boolean = true,
            playerItem: PlayerItem = PlayerDefaults.default()
    ) {
        if (mainViewModel.favoritePlayerItem.packageName == "" && playerItem == PlayerDefaults.default()) {
            findNavController().navigate(
                PlayerDirections.toMoviePlayer(movie.streamId, !playFromStart)
            )
        } else {
            // User and server are asserted non-null here; if either is missing, this throws.
            val url = movie.streamUrl(mainViewModel.user!!, mainViewModel.server!!)
            if (playerItem == PlayerDefaults.default()) {
                playerLauncher.startPlayer(
                    url,
                    mainViewModel.favoritePlayerItem.packageName,
                    mainViewModel.favoritePlayerItem.activityName ?: "",
                    movie.position ?: 0L,
                    movie.name ?: "",
                    !playFromStart
                )
            } else {
                playerLauncher.startPlayer(
                    url,
                    playerItem.packageName,
                    playerItem.activityName ?: "",
                    movie.position ?: 0L,
                    movie.name ?: "",
                    !playFromStart
                )
            }
        }
    }

    /**
     * Same routing as playMovie, but it uses altPlayerItem. The built-in player receives the whole
     * list and the start index, while an external app gets only episodes[index], so index must be
     * in range.
     */
    fun playSeason(
            episodes: List<Episode>,
            index: Int,
            playFromStart: Boolean = true,
            playerItem: PlayerItem = PlayerDefaults.default()
    ) {
        if (mainViewModel.altPlayerItem.packageName == "" && playerItem == PlayerDefaults.default()) {
            findNavController().navigate(
                PlayerDirections.toEpisodePlayer(
                            episodes.toTypedArray(),
                            index,
                            !playFromStart
                        )
            )
        } else {
            val episode = episodes[index]
            val url = episode.buildEpisodeUrl(mainViewModel.user!!, mainViewModel.server!!)
            if (playerItem == PlayerDefaults.default()) {
                playerLauncher.startPlayer(
                    url,
                    mainViewModel.altPlayerItem.packageName,
                    mainViewModel.altPlayerItem.activityName ?: "",
                    episodes[index].position,
                    episodes[index].title,
                    !playFromStart
                )
            } else {
                playerLauncher.startPlayer(
                    url,
                    playerItem.packageName,
                    playerItem.activityName ?: "",
                    episodes[index].position,
                    episodes[index].title,
                    !playFromStart
                )
            }
        }
    }

    /**
     * Menu ids: 1 resumes, 2 plays from the start, 3 holds the "Open With" submenu, and each
     * player item gets 100 plus its id. For a player with id 4, choosing 104 finds that item and
     * plays from the start with it.
     */
    fun showEpisodeMenu(episodes: List<Episode>, index: Int) {
        val dialog = MenuDialog()
        val episode = episodes[index]
        dialog.setTitle(episode.title)
        dialog.setOnMenuSelected { m ->
            when (m.id) {
                1 -> playSeason(episodes, index, false)
                2 -> playSeason(episodes, index)
                else -> {
                    presenter.playerItems.find { item -> m.id == 100 + item.id }?.also { item ->
                        playSeason(episodes, index, true, item)
                    }
                }
            }
            // The dialog closes after every selection, including ids that match nothing.
            dialog.dismiss()
        }
        val menuItems = arrayListOf<MenuItem>()
        // Only an item being watched offers both resume and restart; otherwise id 2 is labelled
        // "Play".
        if (episode.watchStatus == "watching") {
            menuItems.add(MenuItem(1, "Continue Watching"))
            menuItems.add(MenuItem(2, "Start Over"))
        } else {
            menuItems.add(MenuItem(2, "Play"))
        }
        val additionalItems = presenter.playerItems
            .map { menu ->
                MenuItem(100 + menu.id, menu.name)
            }
            .let {
                MenuItem(3, "Open With", it.toList())
            }
        menuItems.add(additionalItems)
        dialog.setMenuItems(menuItems)
        dialog.show(childFragmentManager, null)
    }

    /**
     * Uses the same play ids as the episode menu, but "Open With" is 5 here because 3 and 4 mean
     * add and remove favorite. Sort options 9–12 appear only when isAllMovies is true, and 13
     * opens the report dialog.
     */
    fun showMovieMenu(movie: MovieResult, isAllMovies: Boolean = false) {
        val dialog = MenuDialog()
        dialog.setTitle(movie.name ?: "")
        dialog.setOnMenuSelected { m ->
            when (m.id) {
                1 -> playMovie(movie, false)
                2 -> playMovie(movie)
                3 -> presenter.addFavorite("movie", movie.streamId)
                4 -> presenter.removeFavorite("movie", movie.streamId)
                // Ids 9–12 map one-to-one onto the SortOrder options offered in the sort submenu
                // below.
                9 -> presenter.sortOrderData.setValue(SortOrder.DEFAULT)
                10 -> presenter.sortOrderData.setValue(SortOrder.A_TO_Z)
                11 -> presenter.sortOrderData.setValue(SortOrder.Z_TO_A)
                12 -> presenter.sortOrderData.setValue(SortOrder.DATE_ADDED)
                13 -> {
                    ReportStreamDialogFragment.Builder(childFragmentManager)
                        .setText(movie.name ?: "Report Movie")
                        .setOnSubmitListener(ReportMovieCallback(this, movie))
                        .show()
                }

                else -> {
                    // Player item ids are offset by 100 so they cannot collide with the fixed ids
                    // 1–13; the chosen app plays from the start.
                    presenter.playerItems.find { item -> m.id == 100 + item.id }?.also { item ->
                        playMovie(movie, playerItem = item)
                    }
                }
            }
            dialog.dismiss()
        }
        val menuItems = arrayListOf<MenuItem>()
        if (movie.watchStatus == "watching") {
            menuItems.add(MenuItem(1, "Continue Watching"))
            menuItems.add(MenuItem(2, "Start Over"))
        } else {
            menuItems.add(MenuItem(2, "Play"))
        }
        val additionalItems = presenter.playerItems
            .map { menu ->
                MenuItem(100 + menu.id, menu.name)
            }
            .let {
                MenuItem(5, "Open With", it.toList())
            }
        menuItems.add(additionalItems)
        // Exactly one of add or remove appears, depending on the current favorite flag.
        if (!movie.isFavorite) {
            menuItems.add(MenuItem(3, "Add to Favorite"))
        } else {
            menuItems.add(MenuItem(4, "Remove Favorite"))
        }
        if (isAllMovies) {
            menuItems.add(
                MenuItem(
                    8, "Sort Order", listOf(
                        OptionItem(9, "Default"),
                        OptionItem(10, "A To Z"),
                        OptionItem(11, "Z To A"),
                        OptionItem(12, "Date Added")
                    )
                )
            )
        }
        menuItems.add(MenuItem(13, "Report"))
        dialog.setMenuItems(menuItems)
        dialog.show(childFragmentManager, null)
    }

    /**
     * Ids differ from the movie menu: 1 opens seasons, and 2 and 3 are the favorite toggles. No
     * player items are offered, so any other id only closes the dialog.
     */
    fun showSeriesMenu(series: SeriesResult, isAllSeries: Boolean = false) {
        val dialog = MenuDialog()
        dialog.setTitle(series.name)
        dialog.setOnMenuSelected { m ->
            when (m.id) {
                1 -> {
                    openSeriesById(series.seriesId)
                }

                2 -> presenter.addFavorite("series", series.seriesId)
                3 -> presenter.removeFavorite("series", series.seriesId)
                9 -> presenter.sortOrderData.setValue(SortOrder.DEFAULT)
                10 -> presenter.sortOrderData.setValue(SortOrder.A_TO_Z)
                11 -> presenter.sortOrderData.setValue(SortOrder.Z_TO_A)
                12 -> presenter.sortOrderData.setValue(SortOrder.DATE_ADDED)
                13 -> {
                    ReportStreamDialogFragment.Builder(childFragmentManager)
                        .setText(series.name)
                        .setOnSubmitListener(ReportSeriesCallback(this, series))
                        .show()
                }
            }
            dialog.dismiss()
        }
        val menuItems = arrayListOf(
            MenuItem(1, "Seasons & Episodes")
        )
        if (!series.isFavorite) {
            menuItems.add(MenuItem(2, "Add to Favorite"))
        } else {
            menuItems.add(MenuItem(3, "Remove Favorite"))
        }
        if (isAllSeries) {
            menuItems.add(
                MenuItem(
                    8, "Sort Order", listOf(
                        OptionItem(9, "Default"),
                        OptionItem(10, "A To Z"),
                        OptionItem(11, "Z To A"),
                        OptionItem(12, "Date Added")
                    )
                )
            )
        }
        menuItems.add(MenuItem(13, "Report"))
        dialog.setMenuItems(menuItems)
        dialog.show(childFragmentManager, null)
    }

    /**
     * Posts a navigation event on the shared view model that pairs the seasons screen, whose
     * bundle carries the series id, with an episodes screen that has no arguments, and adds it to
     * the back stack.
     */
    protected fun openSeriesById(seriesId: Int) {
        mainViewModel.loadingEvents.setValue(
            NavigationEvent(
                SeasonsNavigationFragment::class.java to bundleOf("series" to seriesId),
                EpisodesFragment::class.java to null,
                addToBackStack = true
            )
        )
    }

    /**
     * Observers are tied to the view lifecycle, so updates stop once the view is destroyed and are
     * bound again if the view is recreated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.statusData.observe(viewLifecycleOwner) { title ->
            onTitleChanged(title)
        }
        presenter.itemsData.observe(viewLifecycleOwner) { content ->
            bindDetails(content)
        }
    }

    /**
     * The activity-result API requires registration before the fragment is started, so the
     * launcher is created here rather than when play is requested.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onPlayerResult(it)
        }
    }
}
