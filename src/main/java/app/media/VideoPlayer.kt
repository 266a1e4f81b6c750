/*
 * Wraps one MediaPlayer at a time around the now-playing item. show stops any current stream and
 * stores the item. play builds a player for its url and prepares it asynchronously, and the
 * prepared callback applies a pending seek and starts playback if play is still wanted. Volume,
 * surface and seek requests made earlier are kept in fields until the player exists.
 */
package app.media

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
class VideoPlayer {
    private var player: MediaPlayer? = null
    /**
     * MediaPlayer only accepts start, pause and seek once prepared, so those calls check this
     * first.
     */
    private var prepared = false
    /**
     * Records whether play or pause came last, so the prepared callback starts playback only if no
     * pause came in between.
     */
    private var playWhenReady = false
    private var volume = 100f
    private var surface: Surface? = null
    private var view: VideoView? = null
    private var autoPlay = false
    private var pendingSeek = 0L
    private var eventListener: ((Int, Any?) -> Unit)? = null
    var notification: PlayerNotification? = null
        private set

    val isPlaying: Boolean get() = prepared && player?.isPlaying == true

    /** Ties playback to a scope: when the scope ends, playback stops. */
    fun attach(scope: CoroutineScope) {
        scope.coroutineContext[Job]?.invokeOnCompletion { stop() }
    }

    /** Ties playback to a scope, and plays each item as soon as it is shown. */
    fun attachViewAndStart(scope: CoroutineScope) {
        attach(scope)
        autoPlay = true
    }

    /** Events of the playback, such as [EVENT_COMPLETED]. */
    fun setEventListener(listener: (event: Int, data: Any?) -> Unit) {
        eventListener = listener
    }

    fun attachView(view: VideoView) {
        this.view = view
        // Each new texture replaces and releases the old surface. When no player exists yet, the
        // surface is kept and given to the next one built.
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

    /** Sets the now-playing item; play() starts its stream, at once after attachViewAndStart. */
    fun show(notification: PlayerNotification) {
        // Releasing the old player makes the next play build a new one for the new item's url; the
        // pending seek is cleared so it doesn't carry over.
        stop()
        this.notification = notification
        pendingSeek = 0
        if (autoPlay) play()
    }

    /** Plays from that position, in milliseconds. */
    fun play(position: Long) {
        // Before the player is prepared the seek is only stored: play(30_000) on a new item stores
        // 30000, and the prepared callback seeks there before starting.
        seekTo(position)
        play()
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
                if (pendingSeek > 0) it.seekTo(pendingSeek.toInt())
                pendingSeek = 0
                if (playWhenReady) it.start()
            }
            setOnCompletionListener { eventListener?.invoke(EVENT_COMPLETED, null) }
            // On error the player is released. Returning true marks the error handled, so the
            // completion listener isn't called for it.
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
        // The 0 to 100 volume becomes MediaPlayer's 0 to 1 gain: 50 gives 0.5 on both channels.
        player.setVolume(volume / 100f, volume / 100f)
    }

    /** The playback position, in milliseconds. */
    val currentPosition: Long get() = if (prepared) player?.currentPosition?.toLong() ?: 0 else 0

    val length: Long get() = if (prepared) player?.duration?.toLong() ?: 0 else 0

    /** Moves to the position, in milliseconds; before the stream is ready, it starts there. */
    fun seekTo(position: Long) {
        // Once the player is prepared, the target is clamped to the stream. With a length of
        // 60000, a seek to 75000 goes to 60000, and a skip back past the start goes to 0.
        if (prepared) player?.seekTo(position.coerceIn(0, length).toInt()) else pendingSeek = position
    }

    /** Moves the playback position by the offset, in milliseconds. */
    fun skip(offset: Long) = seekTo(currentPosition + offset)

    companion object {
        /** The stream played to its end. */
        const val EVENT_COMPLETED = 1005
    }
}
