/*
 * Shows channels in a four-column grid fed by ChannelViewModel, and reloads them whenever the
 * shared main view model reports a new selected menu index. Because loadChannels replaces the
 * channels LiveData, every reload follows the same order: detach the observer from the old
 * LiveData, load, then observe the new one. Tapping a channel posts a navigation event that opens
 * the catch-up date and catch-up content screens for that channel's stream id.
 */
package app.channels

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.paging.PagedList
import app.content.BaseFragment
import app.catchup.CatchupFragment
import app.channellist.ChannelAdapter
import viewmodel.ViewModelFactory
import app.navigation.NavigationEvent
import catchup.navigation.CatchupDateFragment
import com.boxmasterqd.qd.R
import com.welbera.dataprovider.models.ChannelResult

class ChannelsFragment(
    factory: ViewModelFactory,
    private val channelAdapter: ChannelAdapter
) : BaseFragment(factory) {

    override val viewModel: ChannelViewModel by viewModels { factory }
    /**
     * Both target fragments receive the stream id under the "channel" key. The event is added to
     * the back stack so the user can return to this grid.
     */
    private var channelClickListener: (ChannelResult) -> Unit = { channel ->
        mainViewModel.loadingEvents.postValue(
            NavigationEvent(
                navigationFragment = CatchupDateFragment::class.java to bundleOf("channel" to channel.streamId),
                contentFragment = CatchupFragment::class.java to bundleOf("channel" to channel.streamId),
                addToBackStack = true
            )
        )
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        channelAdapter.setOnChannelClickListener(channelClickListener)

        mainViewModel.selectedMenu.observe(viewLifecycleOwner) {
            onSelectedIndexChanged(it)
        }
        binding.grid.apply {
            setNumColumns(4)
            windowAlignment = 0
            windowAlignmentOffsetPercent =
                27f
            setItemSpacing(this@ChannelsFragment.resources.getDimensionPixelOffset(R.dimen._5sdp))
            setWindowAlignmentPreferKeyLineOverLowEdge(true)
            adapter = channelAdapter
        }
        // On first show the list is loaded with position -1. The observer below is attached
        // whether or not a load happened here.
        if (!isDataLoaded())
            viewModel.loadChannels(-1)

        observeChannels()
    }

    private fun onSelectedIndexChanged(it: Any?) {
        // Values that are not Int are ignored, so no reload happens for them.
        if (it is Int)
            loadCategory(it)
    }

    private fun observeChannels() {
        viewModel.channels.observe(viewLifecycleOwner, ::onChannelsLoaded)
    }

    private fun onChannelsLoaded(channels: PagedList<ChannelResult>) {
        channelAdapter.submitList(channels)
        // Each new list resets the selection to the first item.
        channelAdapter.setSelectedPosition(0)
    }

    private fun loadCategory(position: Int) {
        // This must run before loadChannels, while channels still points at the old LiveData.
        // After the swap the old observer could no longer be reached and would keep delivering the
        // previous list.
        viewModel.channels.removeObservers(viewLifecycleOwner)
        viewModel.loadChannels(position)
        observeChannels()
    }
}
