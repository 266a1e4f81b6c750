/*
 * Plays a series episode by episode and reports watch progress while it plays. When the view is
 * created, the episode list and starting index from the navigation arguments go into the view
 * model, and a repeating timer starts saving progress. After a three-second wait, setupPlayer
 * runs. setupPlayer shows a notification built from the current episode, user and server. It also
 * registers a completion listener that advances to the next episode and calls setupPlayer again.
 * The view model acts as the progress store and holds the position and index that these steps
 * share.
 */
package com.welbera.androidiptv.player.series

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import com.boxmasterqd.qd.R
import app.core.appComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.player.BasePlayerFragment
import app.media.PlayerNotification
import app.media.VideoPlayer
import seriesplayer.SeriesPlayerArgs
import seriesplayer.SeriesViewModel
import utils.buildPlaybackMetadata
import app.theme.log
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class SeriesPlayerFragment : BasePlayerFragment() {
    private val viewModel: SeriesViewModel by viewModels { factory }
    override val progressStore get() = viewModel
    /**
     * Set by startProgressTimer. It is cancelled before being replaced and cancelled again in
     * onDestroyView.
     */
    private var progressTimer: Timer? = null
    private val args: SeriesPlayerArgs by navArgs()

    private fun setupPlayer() {
        viewModel.currentEpisode?.let {
            // Nothing to play without a logged-in user and a server
            if (viewModel.user == null) return
            if (viewModel.server == null) return
            playerControls.title = viewModel.currentEpisode?.title

            PlayerNotification()
                .apply {
                    // Both values were already checked for null by the early returns above.
                    val user = viewModel.user!!
                    val server = viewModel.server!!
                    item = buildPlaybackMetadata(it, user, server)
                    isSticky = false
                    delay = 3000L
                    isShowOnPause = true
                    timeout = 4000L
                    isShowProgress = true
                    isDismissable = true
                    setTitle(getString(R.string.app_name))
                }
                .also { notification ->
                    mediaPlayer.show(notification)
                    mediaPlayer.setEventListener { event, _ ->
                        if (event == VideoPlayer.EVENT_COMPLETED) {
                            log("Episode Completed")
                            // Resets the position so the next episode starts from zero, then
                            // advances the index and rebuilds the player. After the last episode,
                            // nothing further happens.
                            if (viewModel.hasNextEpisode) {
                                viewModel.position = 0L
                                viewModel.episodeIndex = viewModel.episodeIndex + 1
                                setupPlayer()
                            }
                        }
                    }
                }

            // Starts at the stored position, which is zero for an episode reached by auto-advance.
            mediaPlayer.play(viewModel.position)
        }
    }

    private fun startProgressTimer() {
        progressTimer?.cancel()
        progressTimer = Timer(false).apply {
            // Runs once immediately and then every 5000 ms.
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // The timer runs on its own thread, so the work is posted to the view's
                    // thread. With no view, nothing is saved.
                    view?.post {
                        if (mediaPlayer.isPlaying) {
                            // With a 40-minute episode at 37 minutes, 3 minutes remain, which
                            // gives "watching". At 38.5 minutes only 1.5 minutes remain, which
                            // gives "watched".
                            val state =
                                if (mediaPlayer.length - mediaPlayer.currentPosition > TimeUnit.MINUTES.toMillis(2)) "watching" else "watched"
                            viewModel.saveProgress(mediaPlayer.currentPosition, state)
                        }
                    }
                }
            }, 0L, 5000L)
        }
    }

    override fun onResume() {
        super.onResume()
        // The player is rebuilt on resume only when the view model's playing state is true.
        if (viewModel.playingState.value != true) return
        viewModel.currentEpisode?.let { setupPlayer() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.apply {
            episodes = args.episodes()
            episodeIndex = args.episodeIndex()
        }
        startProgressTimer()

        lifecycleScope.launch {
            delay(3000)
            withContext(Dispatchers.Main) {
                // With resume requested, playback starts at the episode's saved position, or zero
                // if it has none. Otherwise the view model's position is left as it is.
                if (args.shouldResume()) {
                    viewModel.position = viewModel.currentEpisode?.position ?: 0L
                }
                setupPlayer()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        appComponent
            .component()
            .injector()
            .inject(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops further progress saves once the view is gone.
        progressTimer?.cancel()
    }
}
