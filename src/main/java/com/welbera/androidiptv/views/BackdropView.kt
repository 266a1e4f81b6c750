/*
 * Stacks an image and a video of the same size, with the video on top, and shows one backdrop at a
 * time. setBackdrop always stops any current video first, loads the image through Coil, then
 * starts the video if the backdrop has one. Completion, a playback error and replacement all go
 * through stopVideo. stopVideo hides the video and calls the listener only when a video was
 * playing, so the listener fires once per video.
 */
package com.welbera.androidiptv.views

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import app.core.Backdrop
import coil.load

/**
 * The main screen's backdrop: the selected item's image, or its video played muted; [setListener]
 * hears when a video backdrop ends or is replaced.
 */
class BackdropView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val video = android.widget.VideoView(context)
    private var listener: (() -> Unit)? = null
    /**
     * True from a video's start until stopVideo; it keeps a backdrop with no video, or a second
     * stop, from calling the listener.
     */
    private var playing = false

    init {
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(video, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Each video is muted once its player is prepared.
        video.setOnPreparedListener { it.setVolume(0f, 0f) }
        video.setOnCompletionListener { stopVideo() }
        video.setOnErrorListener { _, _, _ ->
            stopVideo()
            // Returning true marks the error as handled, so VideoView shows no error dialog and
            // does not call the completion listener as well.
            true
        }
    }

    fun setListener(listener: () -> Unit) {
        this.listener = listener
    }

    fun setBackdrop(backdrop: Backdrop?) {
        // Stopping first means a video that is still playing reports its end before the next
        // backdrop starts.
        stopVideo()
        image.load(backdrop?.image)
        backdrop?.video?.let {
            playing = true
            video.visibility = VISIBLE
            video.setVideoURI(Uri.parse(it))
            video.start()
        }
    }

    private fun stopVideo() {
        video.stopPlayback()
        video.visibility = GONE
        if (playing) {
            playing = false
            listener?.invoke()
        }
    }
}
