/*
 * Hosts the program guide view and wires it to two view models: a GuideViewModel owned by this
 * fragment and a MainViewModel shared with the parent fragment. Channel index emissions and
 * next/previous commands from the shared model drive page requests and selection moves in the
 * guide. Taps in the guide come back through the EpgEventListener callbacks and end in
 * selectChannel. Paged guide data and menu requests arrive from the guide model's LiveData, and a
 * menu request opens a MenuDialog whose items depend on the channel's favorite flag and the
 * event's recording state.
 */
package app.guide

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController

import app.core.autoCleared
import app.core.eventTextSizeFor
import app.core.onPermissionsResult
import app.core.openInExternalPlayer
import app.core.runWhenAttached

import app.theme.canRecord
import app.theme.formatRange
import app.theme.formatTime

import androidx.paging.PagedList

import coil.load

import com.boxmasterqd.qd.R
import com.welbera.androidiptv.databinding.FragmentGuideBinding
import com.welbera.androidiptv.main.ChannelSwitchDirection
import com.welbera.androidiptv.main.ViewMode
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.ChannelResult
import com.welbera.dataprovider.models.Program

import viewmodel.ViewModelFactory

import dialogs.MenuDialog
import dialogs.ReportStreamDialogFragment

import epg.EpgEventListener

import main.MainViewModel
import main.PlayerDirections

import app.menu.MenuItem

/**
 * EPG guide fragment: shows the program guide, the selected program's details and a context menu
 * with channel and program actions.
 */
class EpgGuideFragment(
    factory: ViewModelFactory,
) : Fragment(), EpgEventListener {

    /**
     * Assigned in onCreateView; the callbacks that read it are registered against
     * viewLifecycleOwner, so they run while the view exists.
     */
    private var binding by autoCleared<FragmentGuideBinding>()
    private val guideViewModel: GuideViewModel by viewModels { factory }
    /**
     * Scoped to the parent fragment through ownerProducer, so every fragment that asks the same
     * parent for a MainViewModel gets one shared instance and its selection state.
     */
    private val channelViewModel: MainViewModel by viewModels(
        ownerProducer = { requireParentFragment() },
        factoryProducer = { factory }
    )

    /**
     * Loads the guide page for a channel index emitted by the main view model.
     */
    private fun onChannelIndexChanged(position: Any?) {
        // The observed selectedMenu value is untyped, and any value that is not an Int is ignored
        // instead of requesting a page.
        if (position is Int) {
            selectChannelIndex(position)
        }
    }

    /**
     * Moves the guide selection to the next or previous channel.
     */
    private fun onChannelSwitchRequested(switch: ChannelSwitchDirection?) {
        // Both moves pass true to the guide, and null or any other direction leaves the guide
        // untouched.
        when (switch) {
            ChannelSwitchDirection.NEXT -> binding.programGuide.selectNextChannel(true)
            ChannelSwitchDirection.PREVIOUS -> binding.programGuide.selectPreviousChannel(true)
            else -> {}
        }
    }

    /**
     * Shows the context menu built by the guide view model.
     */
    private fun onMenuRequested(menu: GuideViewModel.ChannelMenu) {
        showContextMenu(menu)
    }

    /**
     * Resets the guide position and shows the loaded guide data.
     */
    private fun onProgramsLoaded(result: PagedList<ChannelResult>) {
        // Scrolls to the origin before submitting, so a new result set does not keep the previous
        // scroll offset.
        binding.programGuide.scrollToPosition(0, 0)
        binding.programGuide.submitData(result)
    }

    /**
     * Selects [channel]. If it is already the selected channel, switches to fullscreen or hands
     * its stream URL to the external player.
     */
    private fun selectChannel(channel: Channel) {
        // A second pick of the already selected channel (matched by id) plays it instead of
        // reselecting. The livePlayer check chooses between fullscreen and the external player, like the
        // recording playback in case 6.
        val sameChannel = channelViewModel.selectedChannelLive.value?.id == channel.id
        if (sameChannel) {
            if (channelViewModel.livePlayer.value == "") {
                channelViewModel.setScreenState(ViewMode.FULLSCREEN)
            } else {
                // user and server are force-unwrapped, so this branch requires both to be set on
                // the shared model.
                val streamUrl = channelViewModel.selectedChannelLive.value
                    ?.getStreamUrl(channelViewModel.user!!, channelViewModel.server!!)
                // With no selected channel there is no URL, and nothing is opened.
                if (streamUrl != null) {
                    requireActivity().openInExternalPlayer(streamUrl, channelViewModel.livePlayer.value)
                }
            }
        } else {
            // Picking a different channel only changes the selection; playing it takes a second
            // pick of the same channel.
            channelViewModel.selectChannel(channel)
        }
    }


    private fun scheduleRecording(channel: ChannelResult, event: Program?) {
        // A null event schedules nothing.
        runWhenAttached {
            event?.let { guideViewModel.scheduleRecording(channel, it) }
        }
    }

    private fun showContextMenu(menu: GuideViewModel.ChannelMenu) {
        val channel = menu.channel
        val event = menu.event
        val recording = menu.recording
        // A new dialog is built for each request. The listener below maps each MenuItem id to an
        // action and dismisses the dialog after every id, whether it matched a branch or not.
        val dialog = MenuDialog()
        dialog.setTitle(channel.name ?: "")
        dialog.setOnMenuSelected {
            when (it.id) {
                1 -> selectChannel(channel)

                // Favorites are keyed by the literal section "live" and the channel id. The list
                // below offers only one of 2 or 3, chosen by isFavorite.
                2 -> guideViewModel.addFavorite("live", channel.id)
                3 -> guideViewModel.removeFavorite("live", channel.id)

                4 -> scheduleRecording(channel, event)

                5 -> event?.let { guideViewModel.recordProgram(it) }

                6 -> {
                    recording?.path?.let { path ->
                        if (channelViewModel.livePlayer.value == "") {
                            findNavController()
                                .navigate(PlayerDirections.actionToPlayer(path))
                        } else {
                            requireActivity().openInExternalPlayer(path, channelViewModel.livePlayer.value)
                        }
                    }
                }

                7 -> guideViewModel.recordTestClip(channel)

                // Scrolls the guide to the shared selectedIndex, then picks the shared selected
                // channel. Because that channel is already selected, selectChannel takes its play
                // branch.
                8 -> channelViewModel.selectedChannelLive.value?.let {
                    binding.programGuide.scrollToChannel(channelViewModel.selectedIndex)
                    selectChannel(it)
                }

                9 -> {
                    // The toast is shown right after setReminder is called whenever an event
                    // exists, without waiting for any result.
                    event?.let {
                        guideViewModel.setReminder(channel, it)
                        Toast.makeText(requireContext(), "Reminder set successfully", Toast.LENGTH_SHORT).show()
                    }
                }

                // Opens a child dialog, and the report and its toast happen only on submit, after
                // the menu has already been dismissed.
                10 -> ReportStreamDialogFragment.Builder(childFragmentManager)
                    .setText( channel.name ?: "Report Channel" )
                    .setOnSubmitListener {
                        guideViewModel.report(channel.id, it)
                        Toast.makeText(requireContext(), "Reported successfully", Toast.LENGTH_SHORT).show()
                    }
                    .show()
            }
            dialog.dismiss()
        }

        // The order is fixed: 8, then 2 or 3, then at most one recording item, then 7, 9 and 10.
        // For example, a non-favorite channel with a recordable event and no recording gives 8, 2,
        // 4, 7, 9, 10, and with a completed recording it gives 8, 2, 6, 7, 9, 10.
        val items = ArrayList<MenuItem>()
        items.add(MenuItem(8, "Go to fullscreen"))
        items.add(
            if (!channel.isFavorite) MenuItem(2, "Add to Favorite")
            else MenuItem(3, "Remove Favorite")
        )
        // No recording item is added when there is no event, when the event cannot be recorded, or
        // when the recording status is neither "scheduled" nor "completed".
        if (event != null) {
            if (recording == null) {
                if (event.canRecord()) items.add(
                    MenuItem(4, "Schedule Recording"))
            } else {
                if (recording.status == "scheduled") items.add(
                    MenuItem(5, "Cancel Recording"))
                else if (recording.status == "completed") items.add(
                    MenuItem(6, "Watch Program"))
            }
        }

        items.add(MenuItem(7, "Record Test Clip"))
        items.add(MenuItem( 9, "Set Reminder") )
        items.add( MenuItem( 10, "Report" ) )

        dialog.setMenuItems(items)
        dialog.show(childFragmentManager, null)
    }

    /**
     * Requests the guide page for [position] and refreshes the view.
     */
    private fun selectChannelIndex(position: Int) {
        // Only the request is made here. The result arrives later through the channels observer
        // and onProgramsLoaded.
        guideViewModel.requestPage(position)
        updateView()
    }

    private fun updateView() {
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Grant results are passed on with an empty callback, so nothing further happens here
        // after the permission outcome.
        onPermissionsResult(requestCode, grantResults) {}
    }

    override fun onChannelProgramSelected(
        channelPosition: Int,
        programPosition: Int,
        channel: Channel?,
        program: Program?
    ) {
        channel ?: return

        // Only a ChannelResult is passed to loadRecording, so a plain Channel highlight loads no
        // recording.
        if (channel is ChannelResult) {
            guideViewModel.loadRecording(channel, program)
        }
    }

    override fun onProgramClicked(
        channelPosition: Int,
        programPosition: Int,
        channel: Channel?,
        program: Program?
    ) {
        channel ?: return
        // selectedIndex is stored before selectChannel, so a later menu id 8 scrolls back to the
        // tapped position.
        channelViewModel.selectedIndex = channelPosition
        selectChannel(channel)
    }

    override fun onChannelSelected(channelPosition: Int, channel: Channel?) {
        // Follows the same path as onProgramClicked: only the channel row and its position are
        // used.
        channel ?: return
        channelViewModel.selectedIndex = channelPosition
        selectChannel(channel)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentGuideBinding.inflate(inflater, container, false)
        binding.programGuide.setMainBackground(R.drawable.main_background)
        return binding.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both shared-model observers use viewLifecycleOwner, so they stop with the view and are
        // registered again when the view is recreated.
        channelViewModel.selectedMenu.observe(viewLifecycleOwner) {
            onChannelIndexChanged(it)
        }

        channelViewModel.navigationCommands.observe(viewLifecycleOwner) {
            onChannelSwitchRequested(it)
        }
        // The stored guide text size is converted against the current context before it is applied
        // to the event layout.
        val size = guideViewModel.getGuideTextSize()
        val textSize = eventTextSizeFor(size, requireContext())
        binding.programGuide.setEventLayoutTextSize( textSize)

        // Refreshes the details panel on each guide highlight. A null program clears the start
        // time, range, title and description fields.
        binding.programGuide.setEventSelectedListener { channel, program ->
            binding.channelName.text = channel?.name
            binding.startTime.text = program?.let { "Starts at : " + formatTime(it.start, channelViewModel.timeFormat) }
            binding.programRange.text = program?.let { formatRange(it) }
            binding.programTitle.text = program?.title
            binding.programDetails.text = program?.description

            // The logo is requested at 200 by 140 pixels.
            binding.imgChannelLogo.load( channel?.logo ) { size( 200, 140 ) }
        }
        // The fragment itself receives the guide's click callbacks through its EpgEventListener
        // methods.
        binding.programGuide.setEPGClickListener(this)
        guideViewModel.menuState.observe(viewLifecycleOwner) {
            onMenuRequested(it)
        }
        guideViewModel.channels.observe(viewLifecycleOwner) {
            onProgramsLoaded(it)
        }
        // The initial page request is made after the channels observer is attached, so its result
        // is handled by onProgramsLoaded.
        guideViewModel.requestPage(-1)
        updateView()
    }
}
