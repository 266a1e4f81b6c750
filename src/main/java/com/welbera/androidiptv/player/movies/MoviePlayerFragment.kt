/*
 * Plays a movie and reports watch progress. onViewCreated starts a five-second status timer,
 * observes three LiveData sources and then calls load with the movie argument. Playback starts
 * through playMovie once both a movie result exists and playingState is true, whichever arrives
 * last. playMovie seeks to progressStore.position, which args.resume fills from the movie's saved
 * position, and requests movie info whose name becomes the title. onDestroyView cancels the timer.
 */
package com.welbera.androidiptv.player.movies

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import com.boxmasterqd.qd.R
import com.welbera.dataprovider.models.Movie
import app.core.appComponent
import app.media.PlayerNotification
import app.movie.player.MoviePlayerFragmentArgs
import app.movie.player.MoviePlayerViewModel
import app.player.BasePlayerFragment
import app.theme.log
import java.util.Timer
import java.util.concurrent.TimeUnit
import kotlin.concurrent.fixedRateTimer

class MoviePlayerFragment : BasePlayerFragment() {

    override val progressStore by viewModels<MoviePlayerViewModel> { factory }
    private val args by navArgs<MoviePlayerFragmentArgs>()

    /**
     * Null until onViewCreated; kept so the timer can be cancelled on restart and when the view
     * goes.
     */
    private var timer: Timer? = null

    private fun playMovie(movie: Movie) {
        if (progressStore.user == null) return
        if (progressStore.server == null) return

        mediaPlayer.show(PlayerNotification().apply {
            item = movie.toMedia(progressStore.user!!, progressStore.server!!)
            isDismissable = false
            timeout = 3000
            isAutoHide = true
            delay = 4000
            isSticky = true
            isFocusable = true
            title = getString(R.string.app_name)
        })
        mediaPlayer.seekTo(progressStore.position)
        progressStore.loadMovieInfo(movie.id)
    }

    private fun startWatchStatusTimer() {
        // Cancelling first keeps a recreated view from running two timers at once.
        timer?.cancel()
        // The timer ticks on its own thread, so each tick posts to the view to read mediaPlayer on
        // the main thread; once the view is gone, view is null and the tick does nothing.
        timer = fixedRateTimer(initialDelay = 0, period = 5000) {
            this@MoviePlayerFragment.view?.post {
                // Nothing is saved until the movie plays, as in the series player.
                if (!mediaPlayer.isPlaying) return@post
                // Example: length 5,400,000 ms at position 5,300,000 leaves 100,000 ms, under the
                // 120,000 of two minutes, so the status is watched; at 5,200,000, 200,000 ms
                // remain and it is watching.
                val status = if (mediaPlayer.length - mediaPlayer.currentPosition >
                    TimeUnit.MINUTES.toMillis(2)) "watching" else "watched"
                progressStore.updateMovieStatus(mediaPlayer.currentPosition, status)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Any value, true or false, returns here; playMovie runs only while playingState is still
        // unset and a movie result already exists.
        if (progressStore.playingState.value != null) return
        progressStore.getMovieResult().value?.apply {
            playMovie(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        startWatchStatusTimer()

        progressStore.getMovieResult().observe(viewLifecycleOwner) { movieResult ->
            log("MovieResult returned")
            // This observer and the playingState one can fire in either order, so each checks for
            // the other's data and whichever comes second starts playback.
            if (progressStore.playingState.value == true && movieResult != null) {
                // With resume off, position keeps whatever value it already had.
                if (args.resume) progressStore.position = movieResult?.position ?: 0L
                playMovie(movieResult)
            }
        }

        progressStore.playingState.observe(viewLifecycleOwner) { isReadyToPlay ->
            log("Can Play returned")
            if (isReadyToPlay) {
                progressStore.getMovieResult().value?.apply {
                    if (args.resume) progressStore.position = position ?: 0L
                    playMovie(this)
                }
            }
        }

        progressStore.getMovieInfo().observe(viewLifecycleOwner) {
            playerControls.title = it.name
        }

        // load is called last, once all three observers are registered.
        progressStore.load(args.movie)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        appComponent
            .movieComponent()
            .fragmentComponent()
            .inject(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The Timer thread keeps running past the view unless it is cancelled here.
        timer?.cancel()
    }

}
