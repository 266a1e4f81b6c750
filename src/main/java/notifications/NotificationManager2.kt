package notifications

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import com.welbera.androidiptv.views.VideoView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The app's player: plays the now-playing item's stream with android.media.MediaPlayer on the
 * attached VideoView's surface.
 */
class NotificationManager2 {
    private var player: MediaPlayer? = null
    private var prepared = false
    private var playWhenReady = false
    private var volume = 100f
    private var surface: Surface? = null
    private var view: VideoView? = null
    var notification: Notification2? = null
        private set

    val isPlaying: Boolean get() = prepared && player?.isPlaying == true

    /** Ties playback to a scope: when the scope ends, playback stops. */
    fun attach(scope: CoroutineScope) {
        scope.coroutineContext[Job]?.invokeOnCompletion { stop() }
    }

    fun attachView(view: VideoView) {
        this.view = view
        view.onSurfaceChangedListener = { texture: SurfaceTexture ->
            surface?.release()
            surface = Surface(texture).also { player?.setSurface(it) }
        }
    }

    fun detach() {
        detachSurface()
        view?.onSurfaceChangedListener = null
        view = null
    }

    fun detachSurface() {
        player?.setSurface(null)
        surface?.release()
        surface = null
    }

    /** Sets the now-playing item; play() starts its stream. */
    fun show(notification: Notification2) {
        stop()
        this.notification = notification
    }

    fun play() {
        playWhenReady = true
        val current = player
        if (current != null) {
            if (prepared) current.start()
            return
        }
        val url = notification?.item?.url ?: return
        player = MediaPlayer().apply {
            setOnPreparedListener {
                prepared = true
                if (playWhenReady) it.start()
            }
            setOnErrorListener { _, _, _ ->
                stop()
                true
            }
            surface?.let { setSurface(it) }
            setDataSource(url)
            applyVolume(this)
            prepareAsync()
        }
    }

    fun pause() {
        playWhenReady = false
        if (prepared) player?.pause()
    }

    fun stop() {
        playWhenReady = false
        prepared = false
        player?.release()
        player = null
    }

    /** 0 to 100. */
    fun setVolume(volume: Float) {
        this.volume = volume
        player?.let { applyVolume(it) }
    }

    private fun applyVolume(player: MediaPlayer) {
        player.setVolume(volume / 100f, volume / 100f)
    }

    /** The playback position, in milliseconds. */
    val position: Long get() = if (prepared) player?.currentPosition?.toLong() ?: 0 else 0

    fun getLength(): Long = if (prepared) player?.duration?.toLong() ?: 0 else 0

    /** Moves the playback position by the offset, in milliseconds. */
    fun skip(offset: Long) {
        if (prepared) player?.seekTo((position + offset).coerceIn(0, getLength()).toInt())
    }
}
