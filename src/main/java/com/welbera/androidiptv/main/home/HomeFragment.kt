/*
 * The home screen shows rows of sections and reacts to focus and clicks on their items. Observers
 * on the view model's LiveData fill the section adapter, update single rows and handle loaded
 * results. Loaded movies and series open menus, loaded channels go to playChannel, and app items
 * publish details and a backdrop. Focusing an item clears the previous details and backdrop, then
 * publishes info for its type. Clicking an item starts a load, or uses cached app and theme data
 * when it is present.
 */
package com.welbera.androidiptv.main.home

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import app.adapters.RowAdapter
import app.adapters.SectionsAdapter
import app.content.BaseFragment
import app.base.BaseViewModel
import app.core.Backdrop
import app.core.openInExternalPlayer
import app.details.DetailsViewModel
import viewmodel.ViewModelFactory
import app.home.HomeViewModel
import app.settings.NotificationEvent
import app.models.SectionRow
import app.posters.AppItemAdapter
import app.theme.log
import com.welbera.androidiptv.main.ViewMode
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.SectionItem
import dialogs.NotificationDialog

class HomeFragment(factory: ViewModelFactory) : BaseFragment(factory) {

    override val viewModel: HomeViewModel by viewModels { factory }



    /**
     * Gives the base fragment the same HomeViewModel instance.
     */
    override val presenter: BaseViewModel get() = viewModel

    /**
     * Lazy and held by the fragment, so one adapter outlives view recreation.
     */
    private val sectionAdapter by lazy { SectionsAdapter() }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        log(view.context.toString())
        sectionAdapter.apply {
            setOnItemSelected(onSectionSelected)
            setOnItemClicked(onSectionClicked)
        }
        binding.grid.apply {
            adapter = sectionAdapter
        }
        viewModel.sections.observe(viewLifecycleOwner){
            sectionAdapter.setItems(it)
        }
        // The pair's first value serves two purposes: it is the row position passed to updateRow,
        // and it is compared with the first section's id.
        viewModel.sectionItemsLiveData.observe(viewLifecycleOwner){ data: Pair<Int, List<Any>>? ->
            data?.let {
                updateRow(it.first, it.second)
                sectionAdapter.notifyDataSetChanged()
                // Only the first section is checked. If it is a SectionRow whose id equals the
                // updated position, that row is scrolled back to item 0.
                when (val focusedChild = sectionAdapter.getItems()[0]){
                    is SectionRow -> {
                        if (data.first == focusedChild.id) {
                            sectionAdapter.setRowPosition(data.first, 0)
                        }
                    }
                }

            }
        }
        // The apps' row: focus shows an app's details, a click opens it.
        viewModel.apps.observe(viewLifecycleOwner) { apps ->
            sectionAdapter.setApps(AppItemAdapter().apply {
                // Focusing an app writes appItemLiveData, and the observer below turns that into
                // details and a backdrop.
                onItemFocus = { viewModel.appItemLiveData.value = it }
                onItemClick = { openApp(it) }
                submitList(apps)
            })
        }
        viewModel.movieResultLiveData.observe(viewLifecycleOwner){
            if (it !=null)
                showMovieMenu(it)
        }
        viewModel.seriesResultLiveData.observe(viewLifecycleOwner){
            if (it !=null)
                showSeriesMenu(it)
        }
        viewModel.channelResultLiveData.observe(viewLifecycleOwner){
            if (it     !=null){
                playChannel(it)
            }
        }
        viewModel.appItemLiveData.observe(viewLifecycleOwner){
            if (it !=null){
                // The old details are cleared before the app info is published, and reset runs
                // before the backdrop changes.
                viewModel.setDetails(null)
                viewModel.publishInfo(
                    DetailsViewModel.InfoData(
                        DetailsViewModel.ContentType.APP, it
                    )
                )
                viewModel.reset()
                mainViewModel.playerSource.setValue(Backdrop(it.backdropUrl))
            }
        }


        // Data is loaded only once; a recreated view reuses what the view model already holds.
        if (!isDataLoaded())
            viewModel.loadData()
    }

    /**
     * This is the focus handler. The old details, selection and backdrop state are cleared before
     * the new item is shown.
     */
    private val onSectionSelected : (Int, Any) -> Unit = onSelected@{ position, item ->
        if (item is SectionItem) {
            detailsView.clear()
            viewModel.setDetails(null)
            viewModel.resetSelection()
            viewModel.reset()
            // A live item gets null as the second Backdrop value; every other type passes its
            // posterUrl.
            val backdrop = when (item.type) {
                "live" -> null
                else -> item.posterUrl
            }
            mainViewModel.playerSource.setValue(Backdrop(item.backdropUrl, backdrop))
            // Movie, series, app and theme return after publishing or loading info, and unknown
            // types return as well. Only live and notification fall through to fill the detail
            // lines.
            when (item.type) {
                "movie" -> {
                    viewModel.publishInfo(
                        DetailsViewModel.InfoData(
                            DetailsViewModel.ContentType.MOVIE, item.id
                        )
                    )
                    return@onSelected
                }
                "live" -> {

                }
                "series" -> {
                    viewModel.publishInfo(
                        DetailsViewModel.InfoData(
                            DetailsViewModel.ContentType.SERIES, item.id
                        )
                    )
                    return@onSelected
                }
                "app" -> {
                    viewModel.loadAppInfo(item)
                    return@onSelected
                }
                "theme" -> {
                    viewModel.loadThemeInfo(item)
                    return@onSelected
                }
                "notification" -> {

                }
                else -> return@onSelected
            }
            detailsView.apply {
                setLine1(item.title)
                setLine2(null)
                setLine3(item.description)
            }
        }


    }
    /**
     * This is the click handler. It loads content by type; app and theme items first look in the
     * view model's caches.
     */
    private val onSectionClicked  : (Int, Any) -> Unit = { position, item ->
        if (item is SectionItem) {
            when {
               item.type == "movie" -> {
                    viewModel.loadMovie(item.id)
                }
                item.type == "series" -> {
                    viewModel.loadSeries(item.id)
                }
                item.type == "live" -> {
                    viewModel.loadChannel(item.id)
                }
                item.type == "app" -> {
                    // A cached app opens at once; otherwise its info is requested.
                    val appItem = viewModel.appInfoCache[item.id]
                    when {
                        appItem != null -> {
                            openApp(appItem)
                        }
                        else -> {
                            viewModel.loadAppInfo(item)
                        }
                    }
                }
                item.type == "theme" -> {
                    val theme = viewModel.themeCache[item.id]
                    when {
                        theme != null -> {
                            applyTheme(theme)
                        }
                        else -> {
                            viewModel.loadThemeInfo(item)
                        }
                    }
                }
                item.type == "notification" -> {
                    // Notification items open a dialog built from the item's title and
                    // description.
                    NotificationDialog.Builder(childFragmentManager)
                        .setNotification(NotificationEvent("", item.title, item.description))
                        .show()

                }
                else -> {}
            }
        }
    }

    /**
     * Only a RowAdapter at that position is refreshed. The outer adapter is notified in either
     * case.
     */
    private fun updateRow (position: Int, list: List<Any>){
        (sectionAdapter.getRowAdapter(position) as? RowAdapter)?.apply {
            setItems(list)
            notifyDataSetChanged()
        }
        sectionAdapter.notifyDataSetChanged()
    }

    /**
     * Activation takes two steps. The first click on a channel only selects it. A later click on a
     * channel with the same streamId starts playback.
     */
    private fun playChannel(channel: Channel){
        val selectedChannel = viewModel.selectedChannel
        if (selectedChannel != null && selectedChannel.streamId == channel.streamId){
            // An empty package name means the app's own player goes full screen. Any other name
            // hands the stream URL to that external package.
            when (mainViewModel.settings.livePlayer.packageName){
                ""->{
                    mainViewModel.setScreenState(ViewMode.FULLSCREEN)
                }
                else->{
                    viewModel.selectedChannel?.run {
                        val url = getStreamUrl(
                            mainViewModel.user!!, mainViewModel.server!!
                        )
                        // If no stream URL can be built, the click does nothing.
                        url?.let {
                            requireActivity()
                                .openInExternalPlayer(it, mainViewModel.settings.livePlayer.packageName)
                        }
                    }
                }
            }
        }
        else {
            // The channel is recorded in both view models, so the next matching click plays it.
            mainViewModel.selectChannel(channel)
            viewModel.selectedChannel = channel
        }
    }

}
