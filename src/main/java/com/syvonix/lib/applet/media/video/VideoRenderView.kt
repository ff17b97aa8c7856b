package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Matrix
import android.view.TextureView

/**
 * The surface a video is drawn on, fitting the video into the view as the page's objectFit says:
 * "contain" shows all of it, "cover" fills the view and crops, "fill" stretches.
 */
class VideoRenderView(context: Context) : TextureView(context) {
    private var videoWidth = 0
    private var videoHeight = 0
    private var fitMode = "contain"

    fun attach(videoWidth: Int, videoHeight: Int) {
        this.videoWidth = videoWidth
        this.videoHeight = videoHeight
        updateTransform()
    }

    fun setObjectFitMode(mode: String) {
        fitMode = mode
        updateTransform()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateTransform()
    }

    /** A TextureView stretches its content over the view; the matrix scales it back to the video's aspect. */
    private fun updateTransform() {
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        val matrix = Matrix()
        // Until both sizes are known, and for "fill", the identity matrix leaves the stretch as it
        // is. Any mode other than "cover" or "fill" acts as "contain".
        if (videoWidth > 0 && videoHeight > 0 && viewWidth > 0 && viewHeight > 0 && fitMode != "fill") {
            // For example, a 1920x1080 video in a 1000x1000 view gives scaleX 1.92 and scaleY
            // 1.08. The contain fit is min(0.52, 0.93) = 0.52, so the matrix scales by 1.0 and
            // 0.5625 about the centre.
            val scaleX = videoWidth / viewWidth
            val scaleY = videoHeight / viewHeight
            val fit = if (fitMode == "cover") {
                maxOf(viewWidth / videoWidth, viewHeight / videoHeight)
            } else {
                minOf(viewWidth / videoWidth, viewHeight / videoHeight)
            }
            matrix.setScale(scaleX * fit, scaleY * fit, viewWidth / 2, viewHeight / 2)
        }
        setTransform(matrix)
    }
}
