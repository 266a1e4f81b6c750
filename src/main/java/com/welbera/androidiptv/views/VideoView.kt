/*
 * Holds a TextureView that is not opaque as its first child, with at most one controller view
 * added above it. Surface events are handled by VideoViewSurfaceListener, which is given this
 * view. setController removes the previous controller and takes the new view out of a FrameLayout
 * parent before adding it. This is needed because adding a view that already has a parent throws.
 */
package com.welbera.androidiptv.views

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout

/** Where the player draws: a TextureView, with a controller view (an overlay) above it. */
class VideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** Called with the surface texture when it becomes available or changes size. */
    var onSurfaceChangedListener: ((SurfaceTexture) -> Unit)? = null

    private var controller: View? = null

    init {
        addView(TextureView(context).apply {
            // Marked not opaque, so the texture's content is composited with transparency over
            // what lies behind it.
            isOpaque = false
            surfaceTextureListener = VideoViewSurfaceListener(this@VideoView)
        })
    }

    fun setController(view: View) {
        // Setting the same view again removes and re-adds nothing.
        if (controller === view) return
        // The old controller is removed before the new one is added, so only one is ever a child.
        clear()
        (view.parent as? FrameLayout)?.removeView(view)
        controller = view
        // Added after the TextureView, so it draws above the video.
        addView(view)
    }

    /** Removes the controller. */
    fun clear() {
        controller?.let { removeView(it) }
        controller = null
    }
}
