/*
 * Forwards a TextureView's SurfaceTexture to the owning VideoView's optional
 * onSurfaceChangedListener whenever the surface becomes available or changes size.
 */
package com.welbera.androidiptv.views

import android.graphics.SurfaceTexture
import android.view.TextureView

internal class VideoViewSurfaceListener(
    private val view: VideoView
): TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        view.onSurfaceChangedListener?.invoke(surface)
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    /**
     * Returning true lets the TextureView release the surface itself after this call, so nothing
     * here keeps using it.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        view.onSurfaceChangedListener?.invoke(surface)
    }
}
