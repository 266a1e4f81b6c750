/*
 * Builds its layout in code: two menu lists beside a two-by-two grid of video screens, each screen
 * with its own VideoPlayer. Choosing a category loads its channels through the view model.
 * Choosing a channel plays it on the active screen, which is whichever screen last took focus. The
 * players are tied to the view's lifecycle scope and are stopped with the view.
 */
package app.multiscreen

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import androidx.fragment.app.viewModels
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import app.base.BaseFragment
import app.core.appComponent
import com.boxmasterqd.qd.R
import com.welbera.androidiptv.views.VideoView
import com.welbera.dataprovider.models.ChannelResult
import com.welbera.dataprovider.models.Menu
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import menu.MenuAdapter
import app.media.PlayerNotification
import app.media.VideoPlayer

/**
 * Four channels at once: the live categories, a category's channels, and four screens; a chosen
 * channel plays on the focused screen, whose sound is the only one on.
 */
class MultiscreenFragment : BaseFragment() {
    private val viewModel by viewModels<MultiscreenViewModel> { factory }
    internal val players = List(SCREENS) { VideoPlayer() }
    private val screens = ArrayList<VideoView>()
    private var active = 0
    private val categoryAdapter = MenuAdapter()
    private val channelAdapter = MenuAdapter()
    /**
     * Kept alongside the channel menu so that a menu position maps back to its channel.
     */
    private var channels: List<ChannelResult> = emptyList()

    private class ChannelEntry(override val id: Int, override val name: String) : Menu

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injection runs before onViewCreated first touches the lazily created view model.
        appComponent.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val listWidth = resources.getDimensionPixelSize(R.dimen._110sdp)
        val grid = GridLayout(context).apply { columnCount = 2 }
        repeat(SCREENS) { index ->
            val screen = VideoView(context).apply {
                isFocusable = true
                setBackgroundResource(R.drawable.screen_background)
                val padding = resources.getDimensionPixelSize(R.dimen._3sdp)
                setPadding(padding, padding, padding, padding)
                setOnFocusChangeListener { _, focused -> if (focused) activate(index) }
            }
            screens.add(screen)
            // A screen's index maps to row index/2 and column index%2, so screen 3 sits at row 1,
            // column 1. Zero size with weight 1 makes the cells share the grid equally.
            grid.addView(screen, GridLayout.LayoutParams(GridLayout.spec(index / 2, 1f), GridLayout.spec(index % 2, 1f)).apply {
                width = 0
                height = 0
                val margin = resources.getDimensionPixelSize(R.dimen._2sdp)
                setMargins(margin, margin, margin, margin)
            })
        }
        return LinearLayout(context).apply {
            addView(VerticalGridView(context).apply { id = R.id.multiscreen_categories; adapter = categoryAdapter },
                LinearLayout.LayoutParams(listWidth, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(VerticalGridView(context).apply { id = R.id.multiscreen_channels; adapter = channelAdapter },
                LinearLayout.LayoutParams(listWidth, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(grid, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        players.forEachIndexed { index, player ->
            player.attach(viewLifecycleOwner.lifecycleScope)
            player.attachView(screens[index])
        }
        categoryAdapter.setMenuSelectionListener { position, category ->
            viewModel.setCategoryIndex(position)
            viewModel.loadChannels(category.id)
        }
        channelAdapter.setMenuSelectionListener { position, _ -> channels.getOrNull(position)?.let { play(it) } }
        viewLifecycleOwner.lifecycleScope.launch { viewModel.getCategories().collect { categoryAdapter.submitList(it) } }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.getChannels().collect { list ->
                channels = list
                // channels is set before the entries are submitted, so menu positions line up with
                // the list.
                channelAdapter.submitList(list.map { ChannelEntry(it.id, "${it.number}. ${it.name}") })
            }
        }
        viewModel.loadCategories()
    }

    private fun activate(index: Int) {
        active = index
        // Only the active screen is heard: with screen 2 active, players 0, 1 and 3 get volume 0.
        players.forEachIndexed { i, player -> player.setVolume(if (i == index) 100f else 0f) }
    }

    private fun play(channel: ChannelResult) {
        // Without a user or a server, the channel isn't played.
        val user = viewModel.getUser() ?: return
        val server = viewModel.getServer() ?: return
        players[active].apply {
            show(PlayerNotification().apply { setData(channel.toPlayerItem(user, server)) })
            play()
        }
        // The volumes are set again because players begin at full volume until activate first
        // reaches them.
        activate(active)
    }

    override fun onDestroyView() {
        players.forEach { it.stop() }
        // The fragment outlives its view, so the old screens are cleared before onCreateView adds
        // a new set.
        screens.clear()
        super.onDestroyView()
    }

    companion object {
        const val SCREENS = 4
    }
}
