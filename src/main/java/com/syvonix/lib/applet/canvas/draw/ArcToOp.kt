package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.RectF
import com.syvonix.lib.applet.page.view.canvas.path.Path2
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.tan

/**
 * The canvas arcTo: a line to the first tangent point, then the arc of the given radius that touches both lines.
 */
internal object ArcToOp : (Canvas, CanvasPaint, Path2, CanvasContext.ArcTo) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, path: Path2, t: CanvasContext.ArcTo) {
        val current = path.lastPoint
        // With no current point, arcTo only moves to (x1, y1) and draws nothing.
        if (current == null) {
            path.moveTo(t.x1, t.y1)
            return
        }
        // Unit vectors from the corner (x1, y1) towards the current point and towards (x2, y2).
        val ax = current.x - t.x1
        val ay = current.y - t.y1
        val bx = t.x2 - t.x1
        val by = t.y2 - t.y1
        val la = hypot(ax, ay)
        val lb = hypot(bx, by)
        // cross is zero only when the corner and both other points lie on one line.
        val cross = ax * by - ay * bx
        // A zero radius, a zero-length side or three points on one line give a straight line.
        if (t.radius == 0f || la == 0f || lb == 0f || cross == 0f) {
            path.lineTo(t.x1, t.y1)
            return
        }
        val ux = ax / la
        val uy = ay / la
        val vx = bx / lb
        val vy = by / lb
        // The dot product is clamped because float rounding can push it just outside acos's range
        // and yield NaN.
        val angle = acos((ux * vx + uy * vy).coerceIn(-1f, 1f))
        // The circle touches both sides at this distance from the corner.
        val tangent = t.radius / tan(angle / 2)
        val t1x = t.x1 + ux * tangent
        val t1y = t.y1 + uy * tangent
        val t2x = t.x1 + vx * tangent
        val t2y = t.y1 + vy * tangent
        val bisectorX = ux + vx
        val bisectorY = uy + vy
        val bisectorLength = hypot(bisectorX, bisectorY)
        // The centre lies on the bisector at radius / sin(angle / 2), about 14.14 for a right
        // angle and radius 10.
        val centerDistance = t.radius / sin(angle / 2)
        val cx = t.x1 + bisectorX / bisectorLength * centerDistance
        val cy = t.y1 + bisectorY / bisectorLength * centerDistance
        val start = Math.toDegrees(atan2(t1y - cy, t1x - cx).toDouble()).toFloat()
        var sweep = Math.toDegrees(atan2(t2y - cy, t2x - cx).toDouble()).toFloat() - start
        // The arc between the two tangent points is the short one.
        if (sweep > 180f) sweep -= 360f
        if (sweep < -180f) sweep += 360f
        // The arc ends at the second tangent point, which becomes the path's current point.
        path.lineTo(t1x, t1y)
        path.arcTo(RectF(cx - t.radius, cy - t.radius, cx + t.radius, cy + t.radius), start, sweep, false)
    }
}
