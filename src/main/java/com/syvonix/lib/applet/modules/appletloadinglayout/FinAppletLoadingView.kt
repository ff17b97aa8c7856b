/*
 * Custom view that strokes a fixed rounded-rectangle outline and draws a rotated dot along it on
 * every animation frame. The init block builds the path and a PathMeasure once, so each frame only
 * maps the animated fraction 0..1 to a point and tangent on the path. onMeasure reports the 84dp
 * default size unless the parent fixes it. Attaching restarts the animator and detaching cancels
 * it.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.util.AttributeSet
import android.view.View

import com.syvonix.lib.applet.ColorRes
import com.syvonix.lib.applet.DrawableRes
import com.syvonix.lib.applet.extensions.dipToPx

import androidx.core.content.ContextCompat

import kotlin.math.atan2
import kotlin.math.min

/**
 * Loading indicator: draws a rounded rectangle track and moves a dot bitmap around it once every
 * 1200 ms, for as long as it is attached.
 */
class FinAppletLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val paint: Paint
    private val path: Path
    private val pathMeasure: PathMeasure
    private val pathLength: Float
    private var progress: Float = 0f
    private val position = FloatArray(2)
    private val tangent = FloatArray(2)
    private val dotBitmap: Bitmap
    private val animator: ValueAnimator
    /**
     * Default 84dp size in pixels; inside this class these fields, not the measured View size,
     * shape the path and the wrap-content size.
     */
    private val width = context.dipToPx(84f)
    private val height = context.dipToPx(84f)

    init {
        val borderSize = context.dipToPx(1f)
        val borderHalf = borderSize / 2f
        val dotBitmapSize = context.dipToPx(7f)
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = borderSize.toFloat()
            color = ContextCompat.getColor(context, ColorRes.appletLoadingBorder)
        }

        // Rounded rectangle track along which the dot moves
        val radius = context.dipToPx(10f)
        // The track is inset from the view edge by the corner radius plus half the 1dp stroke
        // width.
        val startX = 0 + radius + borderHalf
        val startY = 0 + radius + borderHalf
        path = Path().apply {
            // The path runs clockwise from the top edge through the right, bottom and left edges
            // back to this point. Each corner is cut dotBitmapSize short and joined by a quadratic
            // curve.
            moveTo(startX.toFloat() + dotBitmapSize, startY.toFloat())
            lineTo(width - radius - borderHalf - dotBitmapSize.toFloat(), startY.toFloat())
            quadTo(
                width - radius.toFloat(),
                0 + radius.toFloat(),
                width - radius - borderHalf.toFloat(),
                startY.toFloat() + dotBitmapSize
            )
            lineTo(
                width - radius - borderHalf.toFloat(),
                height - radius - borderHalf.toFloat() - dotBitmapSize
            )
            quadTo(
                width - radius - borderHalf.toFloat(),
                height - radius - borderHalf.toFloat(),
                width - radius - borderHalf.toFloat() - dotBitmapSize,
                height - radius - borderHalf.toFloat()
            )
            lineTo(
                startX.toFloat() + dotBitmapSize,
                height - radius - borderHalf.toFloat()
            )
            quadTo(
                startX.toFloat(),
                height - radius - borderHalf.toFloat(),
                startX.toFloat(),
                height - radius - borderHalf.toFloat() - dotBitmapSize
            )
            lineTo(startX.toFloat(), startY.toFloat() + dotBitmapSize)
            quadTo(
                startX.toFloat(),
                startY.toFloat(),
                startX.toFloat() + dotBitmapSize,
                startY.toFloat()
            )
        }
        pathMeasure = PathMeasure().apply {
            // forceClosed is false, so the measured length covers only the segments drawn above.
            setPath(path, false)
        }
        // Measured once, because the path never changes afterwards.
        pathLength = pathMeasure.length
        // The animator starts at construction; it stops when the view leaves its window and starts
        // again when the view is attached.
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener {
                // Each frame stores the fraction and requests a redraw; onDraw turns the fraction
                // into a point on the track.
                val value = it.animatedValue as Float
                progress = value
                invalidate()
            }
            duration = 1200L
            repeatCount = ValueAnimator.INFINITE
        }
        animator.start()

        dotBitmap = BitmapFactory.decodeResource(resources, DrawableRes.appletLoadingDot)
    }

    /**
     * Uses the parent's size under EXACTLY and the 84dp default otherwise, capped by the parent
     * under AT_MOST; e.g. an AT_MOST limit of 60px yields 60.
     */
    private fun measureHeight(heightMeasureSpec: Int): Int {
        var result: Int
        val specMode = MeasureSpec.getMode(heightMeasureSpec)
        val specSize = MeasureSpec.getSize(heightMeasureSpec)
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize
        } else {
            result = height
            if (specMode == MeasureSpec.AT_MOST) {
                result = min(result, specSize)
            }
        }
        return result
    }

    /**
     * Same rule as measureHeight, applied to the width.
     */
    private fun measureWidth(widthMeasureSpec: Int): Int {
        var result: Int
        val specMode = MeasureSpec.getMode(widthMeasureSpec)
        val specSize = MeasureSpec.getSize(widthMeasureSpec)
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize
        } else {
            result = width
            if (specMode == MeasureSpec.AT_MOST) {
                result = min(result, specSize)
            }
        }
        return result
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.translate(0f, 0f)
        canvas.drawPath(path, paint)
        // For example, progress 0.5 gives the point half the loop length from the start, and
        // tangent gives the direction of travel there.
        pathMeasure.getPosTan(pathLength * progress, position, tangent)
        // Rotate the dot so it follows the direction of the track
        val degrees = atan2(tangent[1].toDouble(), tangent[0].toDouble()) * 180 / Math.PI
        canvas.rotate(degrees.toFloat(), position[0], position[1])
        // Centres the bitmap on the path point.
        val left = position[0] - dotBitmap.width / 2
        val top = position[1] - dotBitmap.height / 2
        canvas.drawBitmap(dotBitmap, left, top, paint)
        // Restoring undoes the rotation so the next frame starts from an unrotated canvas.
        canvas.restore()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The animator is already running on the first attach because the constructor started it.
        // This check restarts it only after an earlier detach cancelled it.
        if (!animator.isStarted) animator.start()
    }

    override fun onDetachedFromWindow() {
        // Cancelling stops update callbacks and redraws while the view is off screen.
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measureWidth = measureWidth(widthMeasureSpec)
        val measureHeight = measureHeight(heightMeasureSpec)
        setMeasuredDimension(measureWidth, measureHeight)
    }
}
