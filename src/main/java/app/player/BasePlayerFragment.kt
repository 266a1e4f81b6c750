/*
 * Base for player screens: it hooks the injected VideoPlayer to the layout's controls view,
 * refreshes the controls' times and progress once a second, and turns remote or keyboard keys into
 * play, pause and seek. Arrow-key seeks build up in seekOffset. A 500 ms timer, restarted by each
 * press, applies the total in one skip on the main thread. Both Timer threads only post work to
 * the view, and both are cancelled in onDestroy.
 */
package app.player

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.MainThread
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.base.BaseFragment
import app.core.autoCleared
import app.core.formatDate
import app.core.formatDuration
import app.core.formatTime
import app.core.now
import app.core.progressOf
import app.media.VideoPlayer
import com.welbera.androidiptv.databinding.FragmentPlayerBinding
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject

abstract class BasePlayerFragment : BaseFragment() {

    /**
     * Each subclass supplies this; updateProgress writes the current playback position into it
     * every second.
     */
    abstract val progressStore: BaseViewModel
    /**
     * This is shared at activity scope, so an event on its closeEvents navigates up and closes
     * this screen.
     */
    protected val playback: PlaybackViewModel by activityViewModels { factory }
    protected val playerControls by lazy { PlayerControls(requireContext()) }
    @Inject
    lateinit var mediaPlayer: VideoPlayer
    private var binding by autoCleared<FragmentPlayerBinding>()
    private var progressTimer: Timer? = null
    /**
     * Each seek key restarts this timer, so only a press followed by 500 ms without another press
     * triggers the skip.
     */
    private var infoTimer: Timer? = null
    @Volatile
    private var seekOffset = 0L

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mediaPlayer.attachViewAndStart(lifecycleScope)

        startProgressTimer()

        binding.controls.setController(playerControls)

        mediaPlayer.attachView(binding.controls)

        // The controls view needs focus to receive the key events handled below.
        binding.controls.isFocusable = true
        binding.controls.isFocusableInTouchMode = true

        playback.closeEvents.observe(viewLifecycleOwner) { findNavController().navigateUp() }

        // Only ACTION_DOWN events act, so the matching key-up does not repeat the action;
        // returning false lets the event continue to the view's other key handling.
        binding.controls.setOnKeyListener { v, keyCode, e ->
            when {
                e.action != KeyEvent.ACTION_DOWN -> { }
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        || keyCode == KeyEvent.KEYCODE_SPACE -> {
                    if (mediaPlayer.isPlaying) mediaPlayer.pause()
                    else mediaPlayer.play()
                }
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    mediaPlayer.pause()
                }
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    mediaPlayer.play()
                }
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                    -> {
                    // Each press moves the pending offset by 5 s and shows it with the target
                    // time, which is the current position plus the offset.
                    seekBy(-5_000)
                    binding.txtInfo.visibility = View.VISIBLE
                    binding.txtInfo.text = "-${seekOffset.formatDuration()} / ${
                        (mediaPlayer.currentPosition + seekOffset).formatTime()}"
                }
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                    -> {
                    seekBy(5_000)
                    binding.txtInfo.visibility = View.VISIBLE
                    binding.txtInfo.text = "+${seekOffset.formatDuration()} / ${
                        (mediaPlayer.currentPosition + seekOffset).formatTime()}"
                }
            }
            return@setOnKeyListener false
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.binding = FragmentPlayerBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Playback stops and the surface is detached together with the view, but the timers live on
     * until onDestroy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mediaPlayer.stop()
        mediaPlayer.detachSurface()
    }

    override fun onDestroy() {
        super.onDestroy()
        infoTimer?.cancel()
        progressTimer?.cancel()
    }

    private fun startProgressTimer() {
        progressTimer?.cancel()
        // This non-daemon Timer fires at once and then every 1000 ms; any earlier timer is
        // cancelled first, so only one runs.
        progressTimer = Timer(false).apply {
            scheduleAtFixedRate(
                object : TimerTask() {
                    override fun run() {
                        postProgressUpdate()
                    }
                },
                0L,
                1_000L
            )
        }
    }

    @MainThread
    private fun updateProgress() {
        val position = mediaPlayer.currentPosition
        val length = mediaPlayer.length

        progressStore.position = position

        playerControls.setPlayingTime(position.formatTime())
        playerControls.setTotalTime(length.formatTime())
        playerControls.setProgress(progressOf(length, position))
        playerControls.setCurrentTime(now().formatDate("EEEEE, hh:mma"))
    }

    /**
     * The tick arrives on the timer thread; posting moves the work to the main thread, and while
     * view is null (after onDestroyView) the tick is dropped.
     */
    private fun postProgressUpdate() {
        view?.post {
            updateProgress()
        }
    }

    /**
     * The offset changes only if the resulting position stays within 0..length. At 60 000 ms with
     * no offset, -5 000 gives 55 000 and is kept; at 3 000 ms it gives -2 000 and is ignored.
     */
    private fun seekBy(delta: Long) {
        synchronized(this.seekOffset) {
            val length = mediaPlayer.length
            val seek = mediaPlayer.currentPosition + seekOffset + delta
            if (seek in 0..length) {
                this.seekOffset += delta
            }
        }
        infoTimer?.cancel()
        infoTimer = Timer().apply { schedule(object : TimerTask() {
                override fun run() { onSeekInfoTimeout() } }, 500L) }
    }

    /**
     * This runs on the info timer's thread and posts to the view, where the gathered offset is
     * applied in one skip, the info text is hidden and the offset is reset to 0.
     */
    fun onSeekInfoTimeout() {
        synchronized(this.seekOffset) {
            view?.post {
                mediaPlayer.skip(seekOffset)
                binding.txtInfo.visibility = View.GONE
                seekOffset = 0
            }
        }
    }

}
