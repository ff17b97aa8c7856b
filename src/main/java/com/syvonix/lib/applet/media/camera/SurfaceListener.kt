/*
 * Relays TextureView surface events to the Camera1 player, keeping its surface size current and
 * running its deferred action once the surface exists.
 */
package com.syvonix.lib.applet.media.camera

import android.graphics.SurfaceTexture
import android.view.TextureView

class SurfaceListener internal constructor(private val player: Camera1) : TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // The size is stored first so the pending action sees the new dimensions.
        player.getSurfaceSize().setSize(width, height)
        // Run the action that was waiting for the surface, then clear it
        player.pendingAction?.run()
        player.pendingAction = null
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        player.getSurfaceSize().setSize(width, height)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
