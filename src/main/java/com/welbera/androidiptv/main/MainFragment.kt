/*
 * Hosts the main TV screen: a sidebar options list, two child-fragment containers, a background
 * image and a video preview that can grow to fill the screen. Almost everything is driven by
 * view-model LiveData. Navigation events swap the child screens, sidebarExpanded animates the
 * sidebar, and screenState moves the preview between its anchor and the full parent. The selected
 * channel and program feed the player and the overlay. The injected VideoPlayer is attached when
 * the view is created, stopped in onPause, restarted with the selected channel in onResume and
 * detached when the view is destroyed.
 */
package com.welbera.androidiptv.main

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.addCallback
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.fragment.app.FragmentFactory
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.commit
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.transition.TransitionManager
import app.base.BaseFragment
import coil.load
import com.boxmasterqd.qd.R
import com.welbera.androidiptv.databinding.FragmentMainBinding
import com.welbera.androidiptv.main.home.HomeFragment
import com.welbera.androidiptv.views.ChannelOverlayView
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.Program
import com.welbera.dataprovider.models.UserConfig
import app.core.Backdrop
import app.core.BlendTransformation
import app.core.appComponent
import app.core.autoCleared
import app.core.isDescendantOf
import dialogs.AppDialog
import dialogs.NotificationDialog
import app.navigation.NavigationEvent
import javax.inject.Inject
import main.MainViewModel
import main.OptionAdapter
import main.ProgressEvent
import app.navigation.NavigationFragment
import app.media.PlayerNotification
import app.media.VideoPlayer
import options.Option
import preview.PreviewViewModel
import app.theme.calculateProgress
import app.theme.formatTime

class MainFragment : BaseFragment() {

    /**
     * Set in onCreateView and read by the view-lifecycle code below.
     */
    private var binding by autoCleared<FragmentMainBinding>()

    /**
     * Backs rvOptions; item clicks are forwarded to the view model's optionSelection.
     */
    @Inject lateinit var optionsAdapter: OptionAdapter
    /**
     * Installed on childFragmentManager in onCreate so that child screens are created through it.
     */
    @Inject lateinit var fragmentFactory: FragmentFactory

    /**
     * One player instance is shared by the preview, the key handling, playChannel and the backdrop
     * volume logic.
     */
    @Inject
    lateinit var mediaPlayer: VideoPlayer

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs in onAttach so every @Inject field is set before onCreate and onViewCreated use it.
        appComponent.fragmentComponent().mainComponent().inject(this)
    }

    /**
     * mainViewModel is scoped to this fragment, while previewViewModel is activity-scoped and so
     * shared with other fragments of the same activity.
     */
    private val mainViewModel: MainViewModel by viewModels { factory }
    private val previewViewModel: PreviewViewModel by activityViewModels { factory }

    // Custom overlay view
    private val channelOverlay: ChannelOverlayView by lazy {
        // Built on first use, which needs an attached context. The same instance is installed as
        // the preview controller and updated by playChannel, updateProgram and updateClock.
        ChannelOverlayView(requireContext())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so child fragments restored during super.onCreate are also
        // built by the injected factory.
        childFragmentManager.fragmentFactory = fragmentFactory
        super.onCreate(savedInstanceState)
        // Registered with this fragment as owner, so the callback is active only while the
        // fragment's lifecycle allows. Each back press handles only the first matching case, in
        // this order.
        requireActivity().onBackPressedDispatcher.addCallback(this, true) {
            when {
                mainViewModel.sidebarExpanded.value == true -> mainViewModel.sidebarExpanded.value = false
                // exitFullscreen reports whether it consumed the press; when it returns true,
                // nothing else happens.
                mainViewModel.exitFullscreen() -> { }
                childFragmentManager.backStackEntryCount > 0 -> {
                    // refreshMode is cleared before popping so the restored screen does not
                    // inherit the popped one's mode.
                    mainViewModel.refreshMode.value = null
                    childFragmentManager.popBackStack()
                }
                else -> {
                    requestExit()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentMainBinding.inflate(inflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Uses the fragment's lifecycleScope, not the view's, and pairs with detach in
        // onDestroyView.
        mediaPlayer.attach(lifecycleScope)

        binding.rvOptions.apply {
            adapter = optionsAdapter
            setOnKeyInterceptListener { event ->
                // DPAD_RIGHT on the options list collapses the sidebar.
                var consumed = false
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    mainViewModel.sidebarExpanded.value = false
                    consumed = true
                }
                consumed
            }
            // The false/true pairs stop focus from leaving the list through one edge while
            // allowing it through the other.
            setFocusOutAllowed(false, true)
            setFocusOutSideAllowed(false, true)
        }

        // postValue delivers the selection on the main thread on a later pass.
        optionsAdapter.setItemClickListener { item ->
            mainViewModel.optionSelection.postValue(item)
        }

        mainViewModel.userConfigLive.observe(viewLifecycleOwner) {
            loadLogo(it)
        }

        mainViewModel.sidebarExpanded.observe(viewLifecycleOwner) {
            if (it == true) showSidebar() else hideSidebar()
        }

        // Shows the same confirmation dialog as a back press on the root screen.
        mainViewModel.dismissSignal.observe(viewLifecycleOwner) {
            requestExit()
        }

        mainViewModel.options.observe(viewLifecycleOwner) {
            updateOptions(it)
        }

        mainViewModel.refreshEventsLive.observe(viewLifecycleOwner) {
            onNewMessage(it)
        }

        mainViewModel.pushEvents.observe(viewLifecycleOwner) {
            NotificationDialog.Builder(childFragmentManager).setNotification(it).show()
        }

        // Restores full volume, undoing the muting that onBackdropChanged applies for video
        // backdrops.
        binding.backdrop.setListener {
            mediaPlayer.setVolume(100.0f)
        }

        // Stays hidden until a ProgressEvent with show set to true arrives.
        binding.progressLayout.visibility = View.GONE
        // Null events are ignored. A pair whose class is null leaves its container untouched, and
        // each pair's second value is passed as that fragment's arguments. Both replacements are
        // committed together, so with addToBackStack a single back press restores both containers.
        mainViewModel.loadingEvents.observe(viewLifecycleOwner) { request ->
            if (request != null) {
                // The backdrop source is cleared before the child screens change.
                mainViewModel.playerSource.value = null
                childFragmentManager.commit {
                    request.navigationFragment.first?.let {
                        replace(R.id.nav_content, it, request.navigationFragment.second)
                    }
                    request.contentFragment.first?.let {
                        replace(R.id.data_content, it, request.contentFragment.second)
                    }
                    if (request.addToBackStack) {
                        addToBackStack(null)
                    }
                }
            }
        }

        // Tapping a channel in the shared preview plays it by index and switches to fullscreen.
        previewViewModel.seekPosition.observe(viewLifecycleOwner) { index ->
            mainViewModel.playChannel(index)
            mainViewModel.setScreenState(ViewMode.FULLSCREEN)
        }

        mainViewModel.currentTimeLive.observe(viewLifecycleOwner) {
            // Posting defers the text update to the view's message queue.
            view.post { updateClock(it) }
        }

        mainViewModel.progressEvents.observe(viewLifecycleOwner) {
            onLoadingState(it)
        }

        mainViewModel.playerSource.observe(viewLifecycleOwner) {
            onBackdropChanged(it)
        }

        // These startup calls run every time the view is created, not only once per fragment.
        mainViewModel.refreshIfStale()
        mainViewModel.scheduleGuideSync()
        mainViewModel.scheduleBackgroundWorkers()

        // Runs after attach(lifecycleScope) above.
        mediaPlayer.attachView(binding.preview)

        mainViewModel.screenState.observe(viewLifecycleOwner) { mode ->
            onPlayerStateChanged(mode)
        }

        mainViewModel.selectedChannelLive.observe(viewLifecycleOwner) {
            // A null selection is ignored, so playback continues.
            it?.let { playChannel(it) }
        }

        mainViewModel.currentProgramLive.observe(viewLifecycleOwner) { program ->
            updateProgram(program)
        }

        // Keys reach this listener only while the preview is focusable, which showPreview enables
        // and hidePreview disables.
        binding.preview.setOnKeyListener { _, keyCode, event ->
            onKeyEvent(keyCode, event)
        }

        // The home screen is seeded only when no event exists yet; after the view is recreated,
        // the child screens restore themselves and the event is not delivered again.
        if (mainViewModel.loadingEvents.value == null) {
            // addToBackStack is false, so home is the root entry and a back press there falls
            // through to requestExit.
            mainViewModel.loadingEvents.value = NavigationEvent(
                NavigationFragment::class.java to null,
                HomeFragment::class.java to null,
                false
            )
        }
        loadBackground()
        // Starts with the preview docked at its anchor and not focusable.
        hidePreview()
    }

    /**
     * Does nothing unless the player is already playing. The focused view is stashed in the root's
     * tag for hidePreview, and the preview is pinned to all four parent edges with an animated
     * transition.
     */
    private fun showPreview() {
        if (!mediaPlayer.isPlaying) return
        binding.root.tag = binding.root.findFocus()
        binding.preview.bringToFront()
        ConstraintSet().apply {
            connect(R.id.preview, END, PARENT_ID, END)
            connect(R.id.preview, START, PARENT_ID, START)
            connect(R.id.preview, TOP, PARENT_ID, TOP)
            connect(R.id.preview, BOTTOM, PARENT_ID, BOTTOM)
            TransitionManager.beginDelayedTransition(binding.container)
            applyTo(binding.container)
        }
        binding.preview.setController(channelOverlay)
        channelOverlay.playingState = ChannelOverlayView.PlayingState.PLAYING
        binding.preview.isFocusable = true
        binding.preview.isFocusableInTouchMode = true
        binding.preview.requestFocus()
    }

    /**
     * Re-pins the preview to preview_anchor and makes it unfocusable before applying, so D-pad
     * keys stop reaching onKeyEvent.
     */
    private fun hidePreview() {
        ConstraintSet().apply {
            connect(R.id.preview, END, R.id.preview_anchor, END)
            connect(R.id.preview, START, R.id.preview_anchor, START)
            connect(R.id.preview, TOP, R.id.preview_anchor, TOP)
            connect(R.id.preview, BOTTOM, R.id.preview_anchor, BOTTOM)
            TransitionManager.beginDelayedTransition(binding.container)
            binding.preview.isFocusable = false
            binding.preview.isFocusableInTouchMode = false
            applyTo(binding.container)
        }
        binding.preview.clear()
        // Restore the focus saved when the preview went fullscreen
        val lastFocused = binding.root.tag
        if (lastFocused is View) {
            // Focus saved inside the options list goes to sidebarFocus instead, because the list
            // may have been collapsed to GONE meanwhile.
            if (lastFocused.isDescendantOf(binding.rvOptions)) {
                binding.sidebarFocus.requestFocus()
            } else {
                lastFocused.requestFocus()
            }
        }
    }

    /**
     * Cloning keeps every other constraint as laid out. The list gets a width of _34sdp and the
     * background starts at its end.
     */
    private fun showSidebar() {
        ConstraintSet().apply {
            clone(binding.container)
            constrainWidth(R.id.rv_options, resources.getDimensionPixelSize(R.dimen._34sdp))
            connect(R.id.img_sidebar_bg, START, R.id.rv_options, END, 0)
            setVisibility(R.id.rv_options, View.VISIBLE)
            TransitionManager.beginDelayedTransition(binding.container)
            applyTo(binding.container)
        }
    }

    /**
     * The list is set to zero width and GONE, and the background moves to the parent start with an
     * _8sdp margin.
     */
    private fun hideSidebar() {
        ConstraintSet().apply {
            clone(binding.container)
            constrainWidth(R.id.rv_options, 0)
            connect(
                R.id.img_sidebar_bg, START,
                PARENT_ID, START,
                resources.getDimensionPixelSize(R.dimen._8sdp)
            )
            setVisibility(R.id.rv_options, View.GONE)
            TransitionManager.beginDelayedTransition(binding.container)
            applyTo(binding.container)
        }
    }

    private fun playChannel(channel: Channel) {
        // The backdrop is cleared even when the early returns below skip playback.
        binding.backdrop.setBackdrop(null)
        // Without a user or server there is nothing to build a player item from, so the method
        // returns without playing.
        val user = mainViewModel.user ?: return
        val server = mainViewModel.server ?: return

        // Start playback on the preview
        val notification = PlayerNotification().apply {
            setData(channel.toPlayerItem(user, server))
            setSticky(true)
            setAutoHideDelay(3000)
            setShowProgress(true)
            setProgressDelay(4000)
            setShowLogo(true)
            setDismissable(true)
            setTitle(getString(R.string.app_name))
        }
        mediaPlayer.apply {
            show(notification)
            play()
            // Full volume, since a video backdrop may have muted the player.
            setVolume(100.0f)
        }

        // Update overlay with channel info
        channelOverlay.apply {
            channelName = channel.name
            channelNumber = channel.number.toString()
            channelLogo = channel.logo
            playingState = ChannelOverlayView.PlayingState.PLAYING
        }
    }

    /**
     * A null program puts a placeholder title, zero progress and empty times into the overlay.
     */
    private fun updateProgram(program: Program?) {
        channelOverlay.apply {
            if (program != null) {
                programTitle = program.title
                programDescription = program.description
                programProgress = calculateProgress(program)
                programStartTime = formatTime(program.start, "hh:mma")
                programEndTime = formatTime(program.end, "hh:mma")
            } else {
                programTitle = "No Program Information"
                programDescription = ""
                programProgress = 0
                programStartTime = ""
                programEndTime = ""
            }
        }
    }

    private fun loadBackground() {
        // Reads playerSource at call time, which is why onBackdropChanged calls this on every
        // source change. showVideo tells BlendTransformation whether a video source is active.
        val showVideo = mainViewModel.playerSource.value != null
        binding.imgBackground.load(R.drawable.main_background) {
            size(800, 488)
            crossfade(true)
            transformations(BlendTransformation(requireContext(), "mask.webp", showVideo))
        }
    }

    private fun loadLogo(config: UserConfig?) {
        // The logo comes from the user config and is requested at 150 by 100.
        binding.imgLogo.load(config?.logo) { size(150, 100) }
    }

    private fun requestExit() {
        // Cancelable; only the positive button finishes the activity.
        AppDialog.Builder(parentFragmentManager)
            .setCancelable(true)
            .setTitle("Exit")
            .setMessage("Are you sure, do you want to exit?")
            .setNegativeButton("Cancel") { dialog, _ -> dialog?.dismiss() }
            .setPositiveButton("Exit") { _, _ -> requireActivity().finish() }
            .show()
    }

    private fun onNewMessage(message: Unit) {
        Toast.makeText(requireContext(), "You have received a new message", Toast.LENGTH_SHORT).show()
    }

    /**
     * Null events are ignored. With show true the message appears in the progress layout;
     * otherwise the layout hides and the same message is shown as a long toast.
     */
    private fun onLoadingState(event: ProgressEvent?) {
        event?.let {
            if (it.show) {
                binding.progressMessage.text = it.message
                binding.progressLayout.visibility = View.VISIBLE
            } else {
                binding.progressLayout.visibility = View.GONE
                Toast.makeText(requireContext(), it.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun updateClock(time: Long) {
        // The overlay clock puts a day pattern before the view model's timeFormat, while the
        // on-screen clock uses timeFormat alone.
        channelOverlay.currentTime = formatTime(time, "EEEEE, ${mainViewModel.timeFormat}")
        binding.time.text = formatTime(time, mainViewModel.timeFormat)
    }

    private fun updateOptions(options: List<Option>) {
        optionsAdapter.submitList(options)
    }

    /**
     * Fullscreen also collapses the sidebar. Any other mode, including null, docks the preview.
     */
    private fun onPlayerStateChanged(mode: ViewMode?) {
        if (mode == ViewMode.FULLSCREEN) {
            showPreview()
            mainViewModel.sidebarExpanded.value = false
        } else {
            hidePreview()
        }
    }

    private fun onBackdropChanged(source: Backdrop?) {
        loadBackground()
        // A video backdrop mutes the player so the two audio sources do not overlap.
        source?.video?.let {
            mediaPlayer.setVolume(0.0f)
        }
        binding.backdrop.setBackdrop(source)
    }

    private fun onKeyEvent(keyCode: Int, event: KeyEvent): Boolean {
        // Only key-down events act: up keys call nextChannel, down keys call previousChannel, and
        // space or play/pause toggles playback and the overlay state.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_CHANNEL_UP -> {
                mainViewModel.nextChannel()
            }
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                mainViewModel.previousChannel()
            }
            KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.pause()
                    channelOverlay.playingState = ChannelOverlayView.PlayingState.PAUSED
                } else {
                    mediaPlayer.play()
                    channelOverlay.playingState = ChannelOverlayView.PlayingState.PLAYING
                }
            }
        }
        // Every key is reported as unconsumed, so the view's default handling still sees it.
        return false
    }

    override fun onResume() {
        super.onResume()
        // onPause stops the player, so the selected channel is replayed here.
        mainViewModel.selectedChannelLive.value?.let {
            playChannel(it)
        }
    }

    override fun onPause() {
        super.onPause()
        mediaPlayer.stop()
    }

    override fun onDestroyView() {
        // The preview stays attached while paused, so playback that resumes shows on it.
        mediaPlayer.detach()
        super.onDestroyView()
    }
}
