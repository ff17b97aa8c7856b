package com.syvonix.lib.applet.page.view.canvas.path

import android.graphics.Matrix
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.cos
import kotlin.math.sin

/**
 * A Path that follows the HTML canvas path rules: it knows its current point, and a lineTo or
 * curve with no current point starts a new subpath at its first point instead of at 0,0.
 */
class Path2 : Path() {

    private var hasCurrentPoint = false
    private var lastX = 0f
    private var lastY = 0f
    private var startX = 0f
    private var startY = 0f

    /**
     * The point the next segment starts from, null while the path has none.
     */
    val lastPoint: PointF?
        get() = if (hasCurrentPoint) PointF(lastX, lastY) else null

    private fun ensureSubpath(x: Float, y: Float) {
        if (!hasCurrentPoint) {
            // Following the canvas rule, a segment with no current point begins its subpath at its
            // own first point.
            moveTo(x, y)
        }
    }

    private fun setLast(x: Float, y: Float) {
        lastX = x
        lastY = y
        hasCurrentPoint = true
    }

    override fun moveTo(x: Float, y: Float) {
        super.moveTo(x, y)
        startX = x
        startY = y
        setLast(x, y)
    }

    override fun lineTo(x: Float, y: Float) {
        ensureSubpath(x, y)
        super.lineTo(x, y)
        setLast(x, y)
    }

    override fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        // With no current point, a curve's subpath starts at its first control point.
        ensureSubpath(x1, y1)
        super.quadTo(x1, y1, x2, y2)
        setLast(x2, y2)
    }

    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        ensureSubpath(x1, y1)
        super.cubicTo(x1, y1, x2, y2, x3, y3)
        setLast(x3, y3)
    }

    /**
     * Joins the current point to the arc's start with a line (or starts there when there is no
     * current point); the arc's end becomes the current point.
     */
    override fun arcTo(oval: RectF, startAngle: Float, sweepAngle: Float, forceMoveTo: Boolean) {
        val wasEmpty = !hasCurrentPoint
        // Path.arcTo itself draws the line from the last point to the arc's start, unless
        // forceMoveTo is set or the path is empty.
        super.arcTo(oval, startAngle, sweepAngle, forceMoveTo)
        val end = Math.toRadians((startAngle + sweepAngle).toDouble())
        // The subpath start moves only when the arc opens a new subpath, so close() returns to
        // where that subpath began. For example, oval (0,0,100,100) at startAngle 0 starts at
        // (100,50).
        if (wasEmpty || forceMoveTo) {
            val start = Math.toRadians(startAngle.toDouble())
            startX = (oval.centerX() + oval.width() / 2 * cos(start)).toFloat()
            startY = (oval.centerY() + oval.height() / 2 * sin(start)).toFloat()
        }
        setLast(
            (oval.centerX() + oval.width() / 2 * cos(end)).toFloat(),
            (oval.centerY() + oval.height() / 2 * sin(end)).toFloat()
        )
    }

    /**
     * Adds the rect as a closed subpath; a new subpath then starts at its top left corner.
     */
    fun addRect(rect: RectF) {
        super.addRect(rect, Direction.CW)
        startX = rect.left
        startY = rect.top
        setLast(rect.left, rect.top)
    }

    override fun close() {
        super.close()
        // Closing with no current point leaves the path with none.
        if (hasCurrentPoint) {
            setLast(startX, startY)
        }
    }

    override fun reset() {
        super.reset()
        // Once the flag is cleared, the next segment starts a fresh subpath; the stale coordinates
        // are never read.
        hasCurrentPoint = false
    }

    override fun transform(matrix: Matrix) {
        super.transform(matrix)
        // The tracked points are mapped with the same matrix so they stay on the transformed path.
        val points = floatArrayOf(lastX, lastY, startX, startY)
        matrix.mapPoints(points)
        lastX = points[0]
        lastY = points[1]
        startX = points[2]
        startY = points[3]
    }
}
