/*
 * Shows the user's favorites in a five-column Leanback grid and routes taps, plays and key presses
 * to a FavoritesViewModel. Taps publish movie or series info, or clear the details for live
 * channels. Plays start movie or series playback; for a live channel, the first play selects the
 * channel and a second play on it opens fullscreen or an external player. The shared selectedIndex
 * is -1 while browsing and holds the index of the item being moved in reorder mode, which the key
 * interceptor, focus rules and hint text all follow. onViewCreated wires the listeners and
 * observers and then loads the favorites.
 */
package app.favorites

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.leanback.widget.BaseGridView
import app.adapters.FavoritesAdapter
import app.content.BaseFragment
import app.base.BaseViewModel
import app.core.openInExternalPlayer
import app.details.DetailsViewModel.ContentType
import app.details.DetailsViewModel.InfoData
import viewmodel.ViewModelFactory
import com.welbera.androidiptv.main.ViewMode
import com.welbera.dataprovider.models.FavoriteWithData

class FavoritesFragment(
    factory: ViewModelFactory,
    private val adapter: FavoritesAdapter
) : BaseFragment(factory) {

    override val viewModel by viewModels<FavoritesViewModel> { factory }

    override val presenter: BaseViewModel
        get() = viewModel

    /**
     * Taps do nothing unless selectedIndex is exactly -1, so they are ignored in reorder mode and
     * also while the value is still null.
     */
    private val onFavoriteClick: (FavoriteWithData) -> Unit = onFavoriteClick@{
        val selectedIndex = viewModel.selectedIndex.value

        if (selectedIndex != -1) {
            return@onFavoriteClick
        }

        // Types other than movie, series and live fall through with no effect.
        when (it.type) {
            "movie" -> {
                viewModel.publishInfo(
                    InfoData(ContentType.MOVIE, it.id)
                )
            }

            "series" -> {
                viewModel.publishInfo(
                    InfoData(ContentType.SERIES, it.id)
                )
            }

            "live" -> {
                // Live items show no info panel, so the details are emptied and the main screen's
                // selected live channel is reset.
                detailsView.clear()
                mainViewModel.selectedChannelLive.value = null
            }
        }
    }

    private val onFavoritePlay: (FavoriteWithData) -> Unit = onFavoritePlay@{
        val selectedIndex = viewModel.selectedIndex.value

        if (selectedIndex != -1) {
            return@onFavoritePlay
        }

        when (it.type) {
            "movie" -> {
                viewModel.playMovie(it.id)
            }

            "series" -> {
                viewModel.playSeries(it.id)
            }

            "live" -> {
                val currentChannel = viewModel.channelData.value
                // Playing a channel other than the current one only selects it, and the
                // channelData observer passes it on to mainViewModel; playing the same channel
                // again takes the first branch below.
                if (currentChannel?.id == it.id) {
                    // An empty livePlayer means the built-in player, so the screen goes
                    // fullscreen; otherwise the stream URL is built from mainViewModel.user and
                    // server, which must be non-null, and opened in the player named by
                    // livePlayer.
                    if (mainViewModel.livePlayer.value == "") {
                        mainViewModel.setScreenState(ViewMode.FULLSCREEN)
                    } else {
                        viewModel.channelData.value?.let { channel ->
                            channel.getStreamUrl(
                                mainViewModel.user!!,
                                mainViewModel.server!!
                            )?.let { url ->
                                requireActivity().openInExternalPlayer(url, mainViewModel.livePlayer.value)
                            }
                        }
                    }
                } else {
                    viewModel.selectChannel(it.id)
                }
            }
        }
    }

    // In reorder mode the D-pad moves the selected item through the 5-column grid; BACK saves the order
    private var keyInterceptor: ((KeyEvent) -> Boolean) = keyInterceptor@{
        val selectedIndex = viewModel.selectedIndex.value
        // Defaults to true, so in reorder mode every key event is swallowed, including ACTION_DOWN
        // and unhandled keys; only ACTION_UP events move items.
        var consumed = true

        if (selectedIndex == -1) {
            consumed = false
        } else {
            if (it.action == KeyEvent.ACTION_UP) {
                val itemAtIndex = viewModel.selectedIndex.value ?: 0
                when (it.keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // The first item cannot move left; any other move swaps with the
                        // neighbour, and selectedIndex follows the item so the next key starts
                        // from its new slot.
                        if (itemAtIndex <= 0) return@keyInterceptor consumed
                        val left = itemAtIndex - 1
                        adapter.swapData(itemAtIndex, left)
                        adapter.notifyItemMoved(itemAtIndex, left)
                        viewModel.selectedIndex.value = left
                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // The last item, at index itemCount - 1, cannot move right.
                        if (itemAtIndex >= adapter.itemCount - 1) return@keyInterceptor consumed
                        val right = itemAtIndex + 1
                        adapter.swapData(itemAtIndex, right)
                        adapter.notifyItemMoved(itemAtIndex, right)
                        viewModel.selectedIndex.value = right
                    }

                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Indices 0 to 4 form the top row; for example, index 7 moves up to 2,
                        // while index 3 stays where it is.
                        if (itemAtIndex <= 4) return@keyInterceptor consumed
                        val up = itemAtIndex - 5
                        adapter.swapData(itemAtIndex, up)
                        adapter.notifyItemMoved(itemAtIndex, up)
                        viewModel.selectedIndex.value = up
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // With 12 items the threshold is 7, so index 6 can move down to 11, but
                        // index 7 would reach 12, past the end, and stays put.
                        if (itemAtIndex >= adapter.itemCount - 5) return@keyInterceptor consumed
                        val down = itemAtIndex + 5
                        adapter.swapData(itemAtIndex, down)
                        adapter.notifyItemMoved(itemAtIndex, down)
                        viewModel.selectedIndex.value = down
                    }

                    KeyEvent.KEYCODE_BACK -> {
                        // Saves the adapter's current order; resetting to -1 makes the
                        // selectedIndex observer release focus and restore the default hint.
                        viewModel.saveOrder(adapter.items)
                        viewModel.selectedIndex.value = -1
                        Toast.makeText(requireContext(), "Order Updated", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        consumed
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter.apply {
            setOnFavoriteClickListener(onClick = onFavoriteClick)
            setOnFavoritePlayListener(onPlay = onFavoritePlay)
            // The reported item's position becomes selectedIndex; indexOf gives -1 for an item not
            // in the list, which means browsing.
            setOnItemFocusListener { viewModel.selectedIndex.value = adapter.items.indexOf(it) }
        }

        binding.grid.apply {
            setOnKeyInterceptListener(keyInterceptor)
            setNumColumns(5)
            // Keeps the focused row at 32% of the grid's height instead of letting it scroll to
            // either edge.
            windowAlignment = BaseGridView.WINDOW_ALIGN_NO_EDGE
            windowAlignmentOffsetPercent = 32.0f
            setWindowAlignmentPreferKeyLineOverLowEdge(true)
            adapter = this@FavoritesFragment.adapter
        }

        viewModel.favoritesData.observe(viewLifecycleOwner) {
            adapter.submitList(it)
        }

        viewModel.channelData.observe(viewLifecycleOwner) { channel ->
            channel?.let { mainViewModel.selectChannel(it) }
        }

        viewModel.movieData.observe(viewLifecycleOwner) { movie ->
            movie?.let {
                showMovieMenu(it)
            }
        }

        viewModel.seriesData.observe(viewLifecycleOwner) { series ->
            series?.let {
                showSeriesMenu(it)
            }
        }

        // Focus may only leave the grid while not reordering
        viewModel.selectedIndex.observe(viewLifecycleOwner) {
            // While an item is being moved, focus cannot leave the grid through either end or the
            // sides, so the D-pad stays with the interceptor.
            when (it) {
                -1 -> {
                    binding.grid.apply {
                        setFocusOutAllowed(true, true)
                        setFocusOutSideAllowed(true, true)
                    }
                }

                else -> {
                    binding.grid.apply {
                        setFocusOutAllowed(false, false)
                        setFocusOutSideAllowed(false, false)
                    }
                }
            }
            updateReorderHint()
        }

        // Loading starts only after every observer is registered.
        viewModel.loadFavorites()
    }

    /**
     * Reads the current selectedIndex, so it must run after the value changes, as it does from the
     * observer.
     */
    private fun updateReorderHint() {
        when (viewModel.selectedIndex.value) {
            -1 -> {
                detailsView.setLine4("Press and hold CENTER button to reorder any item")
            }

            else -> {
                detailsView.clear()
                detailsView.setLine4("Entered Reorder Mode. Use UP/DOWN AND LEFT/RIGHT to move items. Press BACK to save order")
            }
        }
    }
}
