/*
 * View that passes its drawing and size changes to its own CanvasContext. onDraw replays that
 * context's content onto the system canvas, and onSizeChanged passes on the new width and height.
 * The view is identified by its tag, or by "default" when no tag is set, and it draws through a
 * hardware layer.
 */
package com.syvonix.lib.applet.canvas.draw

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.syvonix.lib.applet.extensions.dpToPixels

class CanvasView(context: Context?) : View(context) {

    val canvasContext: CanvasContext = CanvasContext(this)
    private val clipRectF = RectF()

    private val debugPaint = Paint().also { paint ->
        paint.style = Paint.Style.STROKE
        paint.color = Color.LTGRAY
        paint.isAntiAlias = true
        paint.strokeWidth = this.context.dpToPixels(1).toFloat()
        paint.textSize = this.context.dpToPixels(8).toFloat()
        paint.pathEffect = DashPathEffect(
            floatArrayOf(
                this.context.dpToPixels(4).toFloat(),
                this.context.dpToPixels(4).toFloat()
            ), 0f
        )
    }

    private val debugTextSize = this.context.dpToPixels(8)

    val canvasId: String
        get() = this.tag?.toString() ?: "default"

    init {
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    override fun onDraw(canvas: Canvas?) {
        // A null canvas is skipped instead of drawn.
        canvas?.let { canvasContext.drawAll(it) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Keeps the context's size in step with the view after each size change.
        canvasContext.onLayout(w, h)
    }
}
