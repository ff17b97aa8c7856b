package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.media.video.server.FullScreenManager
import java.io.File
import java.io.FileOutputStream

/**
 * The view of one video player on a page: the surface the video is drawn on, a layer for danmu
 * (comments flying across the video) and the controls.
 */
class VideoPlayerView(context: Context) : FrameLayout(context), TextureView.SurfaceTextureListener {

    val renderView = VideoRenderView(context)
    val controls = VideoComponent(context)
    private val danmuLayer = FrameLayout(context)

    private var surface: Surface? = null
    private var surfaceCallback: ((Surface) -> Unit)? = null
    private var playerIndex = -1
    private var playerId: String? = null
    private var danmuEnabled = false

    init {
        setBackgroundColor(Color.BLACK)
        addView(renderView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(danmuLayer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(controls, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        danmuLayer.visibility = GONE
        renderView.surfaceTextureListener = this
    }

    /** The view now shows the player index/playerId (it can be taken full screen by them). */
    fun attach(index: Int, playerId: String) {
        // Detaching first unregisters the view under its old index/playerId. It also drops the
        // earlier surface callback and control binding.
        detach()
        playerIndex = index
        this.playerId = playerId
        FullScreenManager.instance.register(index, playerId, this)
    }

    fun detach() {
        // unregister removes the entry only while it still maps to this view, so another view
        // registered under the same key is kept.
        playerId?.let { FullScreenManager.instance.unregister(playerIndex, it, this) }
        playerId = null
        playerIndex = -1
        surfaceCallback = null
        controls.bind(null)
    }

    /** The callback gets the view's surface now if it has one, else once it has. */
    fun setSurfaceCallback(callback: (Surface) -> Unit) {
        surfaceCallback = callback
        // A surface that already exists is passed at once. A later one comes through
        // onSurfaceTextureAvailable.
        surface?.let(callback)
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        val surface = Surface(texture)
        this.surface = surface
        surfaceCallback?.invoke(surface)
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // Returning true lets the TextureView release the SurfaceTexture. The Surface made from it
        // is released here, and a new one is made when a texture is available again.
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}

    fun setDanmuEnable(enable: Boolean) {
        danmuEnabled = enable
        danmuLayer.visibility = if (enable) VISIBLE else GONE
    }

    /** Flies the text across the top of the video in the given colour ("#rrggbb"). */
    fun sendDanmu(text: String, color: String) {
        if (!danmuEnabled) return
        val item = TextView(context).apply {
            this.text = text
            setTextColor(try {
                // Color.parseColor throws on an unknown colour; white is used then.
                Color.parseColor(color)
            } catch (e: IllegalArgumentException) {
                Color.WHITE
            })
        }
        // Three lanes, chosen by how many items are flying. For example, with 4 items on screen
        // the next goes to lane 1, 1.5 text heights down.
        val lane = danmuLayer.childCount % 3
        danmuLayer.addView(item, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = lane * (item.textSize * 1.5f).toInt()
        })
        // The item starts past the right edge and runs until its whole text width has left on the
        // left, over 6 seconds. The end action removes it, so the lane count covers only live
        // items.
        item.translationX = width.toFloat()
        item.animate()
            .translationX(-item.paint.measureText(text))
            .setDuration(DANMU_DURATION)
            .withEndAction { danmuLayer.removeView(item) }
            .start()
    }

    /**
     * Hands the frame now shown to the callback: the bitmap, the JPEG file it was saved to in the
     * cache folder, that file's uri, its size, and whether a video picture was being drawn.
     */
    fun setFrameCallback(callback: (Bitmap, File, Uri, Int, Int, Boolean) -> Unit) {
        // With no bitmap from the TextureView yet, nothing is saved and the callback never runs.
        val bitmap = renderView.bitmap ?: return
        // Each call writes a new file named by the time in milliseconds. Nothing here deletes it.
        val file = File(context.cacheDir, "video_frame_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        callback(bitmap, file, Uri.fromFile(file), bitmap.width, bitmap.height, renderView.isAvailable)
    }

    companion object {
        private const val DANMU_DURATION = 6000L
    }
}
