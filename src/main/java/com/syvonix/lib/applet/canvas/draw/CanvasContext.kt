/*
 * Turns batches of JSON canvas commands into DrawStep objects and replays them onto an Android
 * Canvas. parseActionList looks up each command name in merged factory maps. Single commands are
 * wrapped in a PaintAction bound to the one shared CanvasPaint, which prepares them at once, and
 * updateActions then starts the new steps and queues them. drawAll resets scale and paint, runs
 * the pending steps between a save and a restoreToCount, or replays the last drawn ones when none
 * are pending, and marks DrawState as drawing so its fields can be used only then. getImageData
 * and exportToFile render the whole view into an off-screen bitmap through drawAll and read pixels
 * back from it.
 */
package com.syvonix.lib.applet.canvas.draw

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.ThreadUtils
import com.syvonix.lib.applet.canvas.action.DrawAction
import com.syvonix.lib.applet.canvas.action.DrawStep
import com.syvonix.lib.applet.canvas.action.DrawStepFactory
import com.syvonix.lib.applet.canvas.action.DrawStepGroup
import com.syvonix.lib.applet.canvas.action.EmptyDrawAction
import com.syvonix.lib.applet.canvas.action.ImageDrawAction
import com.syvonix.lib.applet.canvas.style.StyleAction
import com.syvonix.lib.applet.page.view.canvas.path.Path2
import com.syvonix.lib.applet.utils.AsyncTaskRunner
import org.json.JSONArray
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Stack
import kotlin.math.min

class CanvasContext(private val canvasView: CanvasView) {

    companion object {
        private val lineJoinValues = arrayOf("miter", "round", "bevel")

        private val lineCapValues = arrayOf("butt", "round", "square")

        private val textAlignValues = arrayOf(
            "start",
            "end",
            "left",
            "center",
            "right"
        )

        // ARGB -> RGBA
        private fun argbToRgba(argb: ByteArray): ByteArray {
            // Pixels are handled as whole 4-byte groups, so any other length is rejected before
            // copying; an empty array passes and yields an empty result.
            if (argb.size % 4 != 0) {
                throw IllegalArgumentException("Illegal argument argb, size must be times of 4")
            }
            val bytes = ByteArray(argb.size)
            // Each group is rotated left by one byte, so 1,2,3,4 becomes 2,3,4,1 and the leading
            // alpha moves to the end. The input array is left as it is and a new one is filled.
            for (i in 0 until argb.size step 4) {
                val byte1 = argb[i]
                val byte2 = argb[i + 1]
                val byte3 = argb[i + 2]
                val byte4 = argb[i + 3]
                bytes[i] = byte2
                bytes[i + 1] = byte3
                bytes[i + 2] = byte4
                bytes[i + 3] = byte1
            }
            return bytes
        }

        // RGBA -> ARGB
        private fun rgbaToArgb(rgba: ByteArray): ByteArray {
            // Same length rule as argbToRgba; the two functions undo each other.
            if (rgba.size % 4 != 0) {
                throw IllegalArgumentException("Illegal argument argb, size must be times of 4")
            }
            val bytes = ByteArray(rgba.size)
            // Each group is rotated right by one byte, so 1,2,3,4 becomes 4,1,2,3 and the trailing
            // alpha moves to the front, which is the layout drawRgbaBytes needs before it reads
            // the bytes as big-endian ints.
            for (i in 0 until rgba.size step 4) {
                val byte1 = rgba[i]
                val byte2 = rgba[i + 1]
                val byte3 = rgba[i + 2]
                val byte4 = rgba[i + 3]
                bytes[i] = byte4
                bytes[i + 1] = byte1
                bytes[i + 2] = byte2
                bytes[i + 3] = byte3
            }
            return bytes
        }
    }

    /**
     * Count returned by canvas.save() at the start of the current drawAll; drawAll restores to it
     * at the end, and drawRgbaBytes compares clipSaveCount against it.
     */
    private var saveCount = 0
    /**
     * True only while the sub-steps of a clip command are being parsed; the path step builders
     * read it at that moment to choose clipPath over path.
     */
    private var clipping = false

    /**
     * Last newly started step named setSize; updateActions puts it first in later replacing
     * batches so the scale is set before anything else draws.
     */
    private var sizeAction: DrawStep? = null

    /**
     * Pixels per canvas unit on each axis. beginDrawing sets both to 1, and a setSize or SizeInit
     * step recomputes them during drawing. Most matrix steps multiply translations by them, and
     * getImageData and exportToFile convert between units with the values left by the last
     * drawing.
     */
    private var scaleX = 1f
    private var scaleY = 1f
    /**
     * Holds state that may be read or written only between beginDrawing and endDrawing; any access
     * outside that window throws IllegalStateException.
     */
    private class DrawState {

        var drawing = false

        /**
         * Pending transform set by a state step; the final step of a stroke, fill or clip group
         * applies it to the canvas and then sets it back to null.
         */
        var matrixParams: MatrixParams? = null
            get() {
                checkDrawing()
                return field
            }
            set(value) {
                checkDrawing()
                field = value
            }

        /**
         * Counts from canvas.save() pushed by save steps and popped by restore steps, kept in step
         * with paintStack.
         */
        val saveCounts = Stack<Int>()
            get() {
                checkDrawing()
                return field
            }

        private fun checkDrawing() {
            if (!drawing) {
                throw IllegalStateException("All fields are only accessible during drawing. Set isDrawing field before use fields.")
            }
        }
    }

    private val drawState = DrawState()

    /**
     * The one paint that all wrapped steps share. Setter steps change it in place during drawing,
     * so its state at any step depends on the steps drawn before it, and beginDrawing resets it
     * for each pass.
     */
    private val paint = CanvasPaint()

    /**
     * Working path for stroke and fill commands; clipPath collects the outline of a clip command
     * instead.
     */
    private val path = Path2()
    private val clipPath = Path2()
    /**
     * Save count of the first clip made, and -1 while none has been recorded. Only the first clip
     * sets it, because the clip step checks for a negative value first.
     */
    private var clipSaveCount = -1

    /**
     * Base for actions that need a width and height. The size starts at 0 by 0, onFinish fills it
     * when the step is started, and onDraw reads it on every draw.
     */
    private abstract class SizedAction : DrawAction {

        private val size = Size(0f, 0f)

        override fun prepare(paint: CanvasPaint) {
        }

        final override fun draw(canvas: Canvas, paint: CanvasPaint) {
            onDraw(canvas, paint, size)
        }

        final override fun finish(paint: CanvasPaint) {
            onFinish(paint, size)
        }

        override fun release() {
        }

        abstract fun onDraw(canvas: Canvas, paint: CanvasPaint, size: Size)

        abstract fun onFinish(paint: CanvasPaint, size: Size)
    }

    /**
     * Adapts a DrawAction to a DrawStep bound to one paint. prepare runs at creation, start runs
     * the action's finish, draw forwards, and stop runs release. The name starts empty and changes
     * only where a factory sets it.
     */
    private class PaintAction(private val action: DrawAction, private val paint: CanvasPaint) :
        DrawStep {

        override var name: String = ""
            set(value) {
                field = value
            }

        /**
         * Starting a step is where SizedAction reads its size and where a TypedAction's finish
         * hook runs.
         */
        override fun start() {
            action.finish(paint)
        }

        override fun stop() {
            action.release()
        }

        override fun draw(canvas: Canvas) {
            action.draw(canvas, paint)
        }

        fun prepare() {
            action.prepare(paint)
        }

    }

    /**
     * Used for any command that has no factory and for commands listed as unsupported. Every
     * lifecycle call only logs the method and its data, so the step draws nothing.
     */
    private class UnsupportedAction(private val method: String, private val data: JSONArray) :
        EmptyDrawAction() {

        override fun prepare(paint: CanvasPaint) {
            FinAppTrace.e(
                "CanvasContext",
                "onCreate - Not supported action(method=$method, data=$data)"
            )
        }

        override fun finish(paint: CanvasPaint) {
            FinAppTrace.e(
                "CanvasContext",
                "onPrepare - Not supported action(method=$method, data=$data)"
            )
        }

        override fun release() {
            FinAppTrace.e(
                "CanvasContext",
                "onRecycle - Not supported action(method=$method, data=$data)"
            )
        }

        override fun draw(canvas: Canvas, paint: CanvasPaint) {
            FinAppTrace.e("CanvasContext", "onDraw - Not supported action(method=$method, data=$data)")
        }
    }

    private class Size(var width: Float, var height: Float) {
        fun set(width: Float, height: Float) {
            this.width = width
            this.height = height
        }
    }

    data class TextParams(val text: String, val x: Float, val y: Float, val maxWidth: Float) {
        override fun toString(): String {
            return "TextParams(text=$text, x=$x, y=$y, maxWidth=$maxWidth)"
        }
    }

    data class TransformParams(
        val scaleX: Float,
        val scaleY: Float,
        val skewX: Float,
        val skewY: Float,
        val translateX: Float,
        val translateY: Float,
        val matrix: Matrix
    ) {
        override fun toString(): String {
            return "TransformParams(scaleX=$scaleX, scaleY=$scaleY, skewX=$skewX, skewY=$skewY, translateX=$translateX, translateY=$translateY, matrix=$matrix)"
        }

    }

    data class ShadowLayer(
        val radius: Float,
        val dx: Float,
        val dy: Float,
        val shadowColor: Int
    ) {
        override fun toString(): String {
            return "ShadowLayer(radius=$radius, dx=$dx, dy=$dy, shadowColor=$shadowColor)"
        }
    }

    /**
     * Bounding square of the circle used for arcs: x=50, y=40, r=10 gives left 40, top 30, right
     * 60, bottom 50.
     */
    class ArcParams(x: Float, y: Float, r: Float, val startAngle: Float, val endAngle: Float) {
        val rect = RectF(x - r, y - r, x + r, y + r)
    }

    data class ArcTo(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val radius: Float) {
        override fun toString(): String {
            return "ArcTo(x1=$x1, y1=$y1, x2=$x2, y2=$y2, radius=$radius)"
        }
    }

    /**
     * Turns x, y, width, height into edges: 10, 20, 30, 40 gives right 40 and bottom 60. A
     * negative width puts the right edge to the left of x.
     */
    class RectParams(x: Float, y: Float, width: Float, height: Float) {
        val rect = RectF(x, y, x + width, y + height)
    }

    data class PointParams(val x: Float, val y: Float) {
        override fun toString(): String {
            return "PointParams(x=$x, y=$y)"
        }
    }

    data class BezierCurveTo(
        val cp1x: Float,
        val cp1y: Float,
        val cp2x: Float,
        val cp2y: Float,
        val x: Float,
        val y: Float
    ) {
        override fun toString(): String {
            return "BezierCurveTo(cp1x=$cp1x, cp1y=$cp1y, cp2x=$cp2x, cp2y=$cp2y, x=$x, y=$y)"
        }
    }

    data class QuadraticCurveTo(val cpx: Float, val cpy: Float, val x: Float, val y: Float) {
        override fun toString(): String {
            return "QuadraticCurveTo(cpx=$cpx, cpy=$cpy, x=$x, y=$y)"
        }
    }

    /**
     * Parameters of a state command. Matrix m is rebuilt from them on every read, with scale
     * first, then skew, then translate. With scaleX 2 and translateX 10, the point (1, 0) maps to
     * (12, 0).
     */
    class MatrixParams(
        val scaleX: Float,
        val scaleY: Float,
        val skewX: Float,
        val skewY: Float,
        val translateX: Float,
        val translateY: Float
    ) {

        private val matrix = Matrix()

        val m: Matrix
            get() {
                // The same Matrix object is returned every time. A caller that changes it, as the
                // stroke, fill and clip steps do, loses those changes on the next read, which
                // resets and rebuilds it.
                matrix.reset()
                matrix.postScale(scaleX, scaleY)
                matrix.postSkew(skewX, skewY)
                matrix.postTranslate(translateX, translateY)
                return matrix
            }
    }

    private fun getPaint(): CanvasPaint {
        return paint
    }

    /**
     * Runs before each drawAll. The scale goes back to 1 so a sizing step can derive it again, the
     * shared paint drops state from the previous pass, and DrawState fields become usable.
     */
    private fun beginDrawing() {
        scaleX = 1f
        scaleY = 1f
        paint.reset()
        drawState.drawing = true
    }

    private fun endDrawing() {
        drawState.drawing = false
    }

    private fun createAction(action: DrawAction): DrawStep {
        return wrapWithPaint(getPaint(), action)
    }

    /**
     * Because the action is prepared right away, a TypedAction creates its arguments, and a path
     * step picks its target path, while the command is parsed, not when it is drawn.
     */
    private fun wrapWithPaint(paint: CanvasPaint, action: DrawAction): DrawStep {
        return PaintAction(action, paint).also {
            it.prepare()
        }
    }

    // Path operations target the clip path while a clip is being parsed.
    private fun <T> createStyledPathAction(
        argsBlock: () -> T,
        drawBlock: (canvas: Canvas, paint: CanvasPaint, path: Path2, args: T) -> Unit
    ): DrawStep {
        // The pair is built by the step's creator when the step is prepared at creation, so the
        // target path follows the clipping flag at parse time.
        return TypedAction.of { (if (clipping) clipPath else path) to argsBlock() }
            .draw { canvas, paint, pair ->
                drawBlock(
                    canvas,
                    paint,
                    pair.first,
                    pair.second
                )
            }.create(this)
    }

    /**
     * Like createStyledPathAction but without arguments: the block receives the path chosen at
     * creation.
     */
    private fun createCanvasAction(block: (Canvas, CanvasPaint, Path2) -> Unit): DrawStep {
        return TypedAction.of { if (clipping) clipPath else path }.draw(block).create(this)
    }

    /**
     * Wraps a block that needs only the canvas and paint in an action with no arguments and no
     * lifecycle work.
     */
    private fun createDrawAction(block: (Canvas, CanvasPaint) -> Unit): DrawStep {
        return createAction(object : EmptyDrawAction() {
            override fun draw(canvas: Canvas, paint: CanvasPaint) {
                block(canvas, paint)
            }
        })
    }

    /**
     * Measures with the shared paint as it stands when called, so font settings come from whatever
     * steps the last drawing ran.
     */
    fun measureText(text: String): Float {
        return paint.measureText(text)
    }

    /**
     * Renders every pending step, or else the last drawn ones, into a bitmap the size of the view,
     * then reads back the requested rectangle in canvas units. drawAll moves pending steps into
     * drawnActions, so calling this also consumes them.
     */
    fun getImageData(x: Int, y: Int, width: Int, height: Int): ImageData {
        val viewWidth = canvasView.width
        val viewHeight = canvasView.height
        val canvasBmp = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(canvasBmp)
        drawAll(canvas)
        // Shrinks pixels back to canvas units with the scale left by drawAll. A 1080 by 720 view
        // at scale 3 gives 360 by 240, and a request at x 300 with width 100 is then clamped to 60
        // columns.
        val bitmap =
            Bitmap.createScaledBitmap(
                canvasBmp,
                (canvasBmp.width / scaleX).toInt(),
                (canvasBmp.height / scaleY).toInt(),
                true
            )
        // Clamped to the area of the scaled bitmap, which is in the caller's units. A bitmap that
        // is w by h, built from an x or y outside it, makes createBitmap throw.
        val w = min(bitmap.width - x, width)
        val h = min(bitmap.height - y, height)
        val dstBmp = Bitmap.createBitmap(bitmap, x, y, w, h)
        val argb = IntArray(w * h)
        dstBmp.getPixels(argb, 0, w, 0, 0, w, h)
        // ByteBuffer is big-endian by default, so each pixel comes out as the bytes A, R, G, B,
        // and argbToRgba turns them into R, G, B, A.
        val byteBuffer = ByteBuffer.allocate(argb.size * 4)
        byteBuffer.asIntBuffer().put(argb)
        val bytes = argbToRgba(byteBuffer.array())
        canvasBmp.recycle()
        bitmap.recycle()
        dstBmp.recycle()
        return ImageData(bytes, dstBmp.width, dstBmp.height)
    }

    class ImageData(val bytes: ByteArray, val width: Int, val height: Int)

    fun getCanvasView(): CanvasView {
        return canvasView
    }

    fun onLayout(width: Int, height: Int) {
    }

    /**
     * Adapts a lambda to the DrawStepFactory interface so that each map entry can be a single
     * block.
     */
    private fun createOperation(block: (String, JSONArray) -> DrawStep): DrawStepFactory {
        return object : DrawStepFactory {
            override fun create(method: String, data: JSONArray): DrawStep {
                return block(method, data)
            }
        }
    }

    /**
     * Factories for commands that change the shared paint, built on first use. Each entry parses
     * its arguments when the command is parsed and applies them to the paint when the step is
     * drawn. setLineDashOffset becomes a logging UnsupportedAction.
     */
    private val paintFactoryMap: Map<String, DrawStepFactory> by lazy {
        mapOf<String, DrawStepFactory>(
            "setStrokeStyle" to createOperation { _, data ->
                TypedAction.of { StyleAction.create(this, data) }
                    .draw { _, paint, style -> style.stroke(getContext(), paint) }
                    .release(ReleaseStrokeStyle)
                    .create(this)
            },
            "setFillStyle" to createOperation { _, data ->
                TypedAction.of { StyleAction.create(this, data) }
                    .draw { _, paint, style -> style.fill(getContext(), paint) }
                    .release(ReleaseFillStyle)
                    .create(this)
            },
            "setLineWidth" to createOperation { _, data ->
                TypedAction.of(LineWidthArgs(data))
                    .draw(LineWidthOp)
                    .create(this)
            },
            "setFont" to createOperation { _, data ->
                TypedAction.of(FontArgs(data)).draw(FontOp).create(this)
            },
            "setFontSize" to createOperation { _, data ->
                TypedAction.of(FontSizeArgs(data)).draw(FontSizeOp).create(this)
            },
            "setFontStyle" to createOperation { _, data ->
                TypedAction.of(FontStyleArgs(data)).draw(FontStyleOp).create(this)
            },
            "setFontFamily" to createOperation { _, data ->
                TypedAction.of(FontFamilyArgs(data)).draw(FontFamilyOp).create(this)
            },
            "setFontWeight" to createOperation { _, data ->
                TypedAction.of(FontWeightArgs(data)).draw(FontWeightOp).create(this)
            },
            "setLineCap" to createOperation { _, data ->
                TypedAction.of(LineCapArgs(data)).draw(LineCapOp).create(this)
            },
            "setLineDash" to createOperation { _, data ->
                TypedAction.of(LineDashArgs(data)).draw(LineDashOp).create(this)
            },
            "setLineJoin" to createOperation { _, data ->
                TypedAction.of(LineJoinArgs(data)).draw(LineJoinOp).create(this)
            },
            "setMiterLimit" to createOperation { _, data ->
                TypedAction.of(MiterLimitArgs(data)).draw(MiterLimitOp).create(this)
            },
            "setShadow" to createOperation { _, data ->
                TypedAction.of(ShadowArgs(data)).draw(ShadowOp).create(this)
            },
            "setTextAlign" to createOperation { _, data ->
                TypedAction.of(TextAlignArgs(data)).draw(TextAlignOp).create(this)
            },
            "setTextBaseline" to createOperation { _, data ->
                TypedAction.of(TextBaselineArgs(data)).draw(TextBaselineOp).create(this)
            },
            "setGlobalAlpha" to createOperation { _, data ->
                TypedAction.of(GlobalAlphaArgs(data)).draw(GlobalAlphaOp).create(this)
            },
            "setGlobalCompositeOperation" to createOperation { _, data ->
                TypedAction.of(GlobalCompositeOperationArgs(data)).draw(GlobalCompositeOperationOp)
                    .create(this)
            },
            "setLineDashOffset" to createOperation { method, data ->
                createAction(
                    UnsupportedAction(method, data)
                )
            }
        )
    }

    /**
     * Factories for building paths and for grouped stroke, fill and clip commands. A grouped
     * command takes a nested command list in data, parses it with parseActionList, and adds extra
     * steps around it. The whole group then draws as one DrawStepGroup named after the command.
     */
    private val pathFactoryMap: Map<String, DrawStepFactory> by lazy {
        mapOf<String, DrawStepFactory>(
            "strokePath" to createOperation { method, data ->
                val actions =
                    parseActionList(data).toMutableList()
                // An empty nested list yields an empty group, so nothing is stroked.
                if (actions.isNotEmpty()) {
                    // Unless the first sub-step is named beginPath, a reset goes in front, so the
                    // stroke starts from an empty path instead of adding to the previous one.
                    if ("beginPath" != actions[0].name) {
                        actions.add(0, createCanvasAction(ResetPathOp))
                    }
                    if (containsActionNamed(
                            actions,
                            "state"
                        )
                    ) {
                        // When the group holds a state step, this step goes first. It replaces the
                        // canvas matrix with the bare device scale, dropping any earlier
                        // transform, so the state matrix is later applied to a known base.
                        val action = TypedAction.of(StrokeStateCreator)
                            .draw { canvas, _, matrix ->
                                canvas.getMatrix(matrix)
                                matrix.reset()
                                matrix.postScale(scaleX, scaleY)
                                canvas.setMatrix(matrix)
                            }.create(this@CanvasContext)
                        actions.add(0, action)
                    }
                    // Final step. It applies the pending state matrix if there is one, strokes the
                    // path with the shared paint in stroke mode, and clears the pending matrix so
                    // it does not carry into the next group.
                    actions.add(createCanvasAction { canvas, paint, path ->
                        drawState.matrixParams?.let {
                            val matrix = it.m
                            canvas.getMatrix(matrix)
                            matrix.reset()
                            // The canvas matrix is reset and works in pixels, so both the scales
                            // and the translations are multiplied by the device scale: translateX
                            // 10 at scale 3 moves by 30 pixels. Skew is passed through unscaled.
                            matrix.postScale(it.scaleX * scaleX, it.scaleY * scaleY)
                            matrix.postSkew(it.skewX, it.skewY)
                            matrix.postTranslate(it.translateX * scaleX, it.translateY * scaleY)
                            canvas.setMatrix(matrix)
                        }
                        paint.applyStroke()
                        canvas.drawPath(path, paint)
                        drawState.matrixParams = null
                    })
                }
                DrawStepGroup(actions).apply { name = method }
            },
            "fillPath" to createOperation { method, data ->
                val actions =
                    parseActionList(data).toMutableList()
                // Same structure as strokePath. A closePath step is appended unless the last
                // sub-step already has that name, and the path is filled instead of stroked.
                if (actions.isNotEmpty()) {
                    if ("beginPath" != actions[0].name) {
                        actions.add(0, createCanvasAction(ResetPathOp))
                    }
                    if (containsActionNamed(
                            actions,
                            "state"
                        )
                    ) {
                        val action = TypedAction.of(FillStateCreator)
                            .draw { canvas, _, matrix ->
                                canvas.getMatrix(matrix)
                                matrix.reset()
                                matrix.postScale(scaleX, scaleY)
                                canvas.setMatrix(matrix)
                            }.create(this@CanvasContext)
                        actions.add(0, action)
                    }
                    if ("closePath" != actions.last().name) {
                        actions.add(createCanvasAction(ClosePathOp))
                    }
                    actions.add(createCanvasAction { canvas, paint, path ->
                        drawState.matrixParams?.let {
                            val matrix = it.m
                            canvas.getMatrix(matrix)
                            matrix.reset()
                            matrix.postScale(it.scaleX * scaleX, it.scaleY * scaleY)
                            matrix.postSkew(it.skewX, it.skewY)
                            matrix.postTranslate(it.translateX * scaleX, it.translateY * scaleY)
                            canvas.setMatrix(matrix)
                        }
                        paint.applyFill()
                        canvas.drawPath(path, paint)
                        drawState.matrixParams = null
                    })
                }
                DrawStepGroup(actions).apply { name = method }
            },
            "clip" to createOperation { method, data ->
                clipping = true
                // The clip outline is rebuilt from scratch when the command is parsed. The
                // clipping flag, set just before this, makes every path sub-step created during
                // parseActionList target clipPath.
                clipPath.reset()
                val actions =
                    parseActionList(data).toMutableList()
                if (actions.isNotEmpty()) {
                    if (containsActionNamed(
                            actions,
                            "state"
                        )
                    ) {
                        val action = TypedAction.of(ClipStateCreator)
                            .draw { canvas, _, matrix ->
                                canvas.getMatrix(matrix)
                                matrix.reset()
                                matrix.postScale(scaleX, scaleY)
                                canvas.setMatrix(matrix)
                            }.create(this@CanvasContext)
                        actions.add(0, action)
                    }
                    if ("closePath" != actions.last().name) {
                        actions.add(createCanvasAction(ClosePathOp))
                    }
                    actions.add(createCanvasAction { canvas, _, path ->
                        val saveCount = canvas.save()
                        // Records the save count of the first clip only; drawRgbaBytes restores
                        // back to it so it can draw outside the clip.
                        if (clipSaveCount < 0) {
                            clipSaveCount = saveCount
                        }
                        drawState.matrixParams?.let {
                            val matrix = it.m
                            canvas.getMatrix(matrix)
                            matrix.reset()
                            matrix.postScale(it.scaleX * scaleX, it.scaleY * scaleY)
                            matrix.postSkew(it.skewX, it.skewY)
                            matrix.postTranslate(it.translateX * scaleX, it.translateY * scaleY)
                            canvas.setMatrix(matrix)
                        }
                        // The path is emptied after clipping, so the next clip or replay starts
                        // with no leftover outline.
                        canvas.clipPath(path)
                        path.reset()
                        drawState.matrixParams = null
                    })
                }
                // Reset only after every sub-step exists, including the final step, so that
                // commands parsed afterwards go back to the main path.
                clipping = false
                DrawStepGroup(actions).apply { name = method }
            },
            "state" to createOperation { method, data ->
                createStyledPathAction(
                    MatrixParser(
                        data
                    )
                ) { _, _, path, params ->
                    drawState.matrixParams?.let {
                        // A new state step first bakes any earlier pending matrix into the points
                        // already in the path. Those points keep the old transform, while the
                        // final step applies only the newest matrix to the canvas.
                        path.transform(it.m)
                    }
                    drawState.matrixParams = params
                }.apply { name = method }
            },
            "beginPath" to createOperation { _, _ -> createCanvasAction(ResetPathOp) },
            "closePath" to createOperation { _, _ -> createCanvasAction(ClosePathOp) },
            "moveTo" to createOperation { _, data ->
                createStyledPathAction(
                    MoveToArgs(data),
                    MoveToOp
                )
            },
            "lineTo" to createOperation { _, data ->
                createStyledPathAction(
                    LineToArgs(data),
                    LineToOp
                )
            },
            "rect" to createOperation { _, data ->
                createStyledPathAction(
                    QuadArgsParser(data),
                    BoundsPathOp
                )
            },
            "arc" to createOperation { _, data ->
                createStyledPathAction(
                    ArcArgs(data),
                    ArcOp
                )
            },
            "arcTo" to createOperation { _, data ->
                createStyledPathAction(
                    ArcToArgs(data),
                    ArcToOp
                )
            },
            "bezierCurveTo" to createOperation { _, data ->
                createStyledPathAction(
                    BezierArgs(data),
                    BezierOp
                )
            },
            "quadraticCurveTo" to createOperation { _, data ->
                createStyledPathAction(
                    QuadraticArgs(data),
                    QuadraticOp
                )
            }
        )
    }

    /**
     * Factories for commands that act on the canvas itself: sizing, clearing, text, save and
     * restore, transforms and images.
     */
    private val canvasFactoryMap: Map<String, DrawStepFactory> by lazy {
        mapOf(
            "setSize" to createOperation { method, data ->
                createAction(object : SizedAction() {

                    override fun onDraw(canvas: Canvas, paint: CanvasPaint, size: Size) {
                        // A zero width or height would divide by zero below, so such a setSize
                        // leaves the scale as it is.
                        if (size.width != 0f && size.height != 0f) {
                            canvas.clear()
                            // Undoes the scale in effect, then applies the new one: a 1080 by 720
                            // canvas with size 360 by 240 gets scale 3 on both axes.
                            canvas.scale(1 / scaleX, 1 / scaleY)
                            scaleX = canvas.width / size.width
                            scaleY = canvas.height / size.height
                            canvas.scale(scaleX, scaleY)
                        }
                    }

                    override fun onFinish(paint: CanvasPaint, size: Size) {
                        // Reads the size when the step is started; optDouble yields NaN for a
                        // missing entry.
                        size.set(data.optDouble(0).toFloat(), data.optDouble(1).toFloat())
                    }
                }).apply { name = method }
            },
            "clearRect" to createOperation { _, data -> createAction(ClipRectOp(data)) },
            "fillText" to createOperation { _, data ->
                TypedAction.of(FillTextArgsParser(data)).draw(FillTextOp).create(this)
            },
            "strokeText" to createOperation { _, data ->
                TypedAction.of(StrokeTextArgsParser(data)).draw(StrokeTextOp).create(this)
            },
            "save" to createOperation { _, _ ->
                TypedAction.of(PaintFactory)
                    .draw { canvas, paint, args ->
                        args.set(paint)
                        // Pushes the paint copy and the canvas save count together, so a later
                        // restore pops matching entries from both stacks.
                        paintStack.push(args)
                        drawState.saveCounts.push(canvas.save())
                    }
                    .create(this)
            },
            "restore" to createOperation { _, _ ->
                createDrawAction { canvas, paint ->
                    if (paintStack.isEmpty()) {
                        return@createDrawAction
                    }
                    // When the paint stack is empty, the restore returns before touching the paint
                    // or the canvas.
                    paint.set(paintStack.pop())
                    val saveCount = drawState.saveCounts.pop()
                    canvas.restoreToCount(saveCount)
                }
            },
            "rotate" to createOperation { _, data ->
                createAction(RotateOp(data))
            },
            "scale" to createOperation { _, data ->
                TypedAction.of(MatrixFactory(data))
                    .draw { canvas, _, args ->
                        canvas.getMatrix(args.matrix)
                        // Post-operations act after the current matrix, in pixels, so only the
                        // translation is multiplied by the device scale.
                        args.matrix.postScale(args.scaleX, args.scaleY)
                        args.matrix.postSkew(args.skewX, args.skewY)
                        args.matrix.postTranslate(args.translateX * scaleX, args.translateY * scaleY)
                        canvas.setMatrix(args.matrix)
                    }.create(this)
            },
            "translate" to createOperation { _, data ->
                createAction(TranslateOp(data))
            },
            "setTransform" to createOperation { _, data ->
                createAction(object : TypedAction<TransformParams>() {

                    override fun onDraw(
                        canvas: Canvas,
                        paint: CanvasPaint,
                        args: TransformParams
                    ) {
                        // setTransform replaces the whole matrix instead of composing with it. The
                        // device scale is therefore folded into the new scales and translations,
                        // so canvas units still map to pixels.
                        args.matrix.reset()
                        args.matrix.postScale(args.scaleX * scaleX, args.scaleY * scaleY)
                        args.matrix.postSkew(args.skewX, args.skewY)
                        args.matrix.postTranslate(args.translateX * scaleX, args.translateY * scaleY)
                        canvas.setMatrix(args.matrix)
                    }

                    override fun create(): TransformParams {
                        // Argument order a, b, c, d, e, f maps to scaleX a, skewY b, skewX c,
                        // scaleY d, and translations e and f.
                        return TransformParams(
                            data.optDouble(0).toFloat(),
                            data.optDouble(3).toFloat(),
                            data.optDouble(2).toFloat(),
                            data.optDouble(1).toFloat(),
                            data.optDouble(4).toFloat(),
                            data.optDouble(5).toFloat(),
                            Matrix()
                        )
                    }

                })
            },
            "transform" to createOperation { _, data ->
                createAction(object : TypedAction<TransformParams>() {

                    override fun onDraw(
                        canvas: Canvas,
                        paint: CanvasPaint,
                        args: TransformParams
                    ) {
                        // transform composes onto the current canvas matrix instead of replacing
                        // it, so the scales stay unmultiplied while the translations are scaled
                        // into pixels.
                        canvas.getMatrix(args.matrix)
                        args.matrix.postScale(args.scaleX, args.scaleY)
                        args.matrix.postSkew(args.skewX, args.skewY)
                        args.matrix.postTranslate(args.translateX * scaleX, args.translateY * scaleY)
                        canvas.setMatrix(args.matrix)
                    }

                    override fun create(): TransformParams {
                        return TransformParams(
                            data.optDouble(0).toFloat(),
                            data.optDouble(3).toFloat(),
                            data.optDouble(2).toFloat(),
                            data.optDouble(1).toFloat(),
                            data.optDouble(4).toFloat(),
                            data.optDouble(5).toFloat(),
                            Matrix()
                        )
                    }

                })
            },
            "drawImage" to createOperation { _, data ->
                val action = object : ImageDrawAction(getContext(), data) {
                    override fun drawBitmap(
                        canvas: Canvas,
                        result: Bitmap,
                        srcRect: Rect,
                        dstRectF: RectF,
                        paint: CanvasPaint
                    ) {
                        paint.applyFillAndStroke()
                        canvas.drawBitmap(result, srcRect, dstRectF, paint)
                    }
                }
                // The image loads in the background. The callback invalidates the view so that a
                // redraw picks up the image once it arrives.
                action.load(getContext()) {
                    invalidateView()
                }
                createAction(action)
            },
            "preloadImage" to createOperation { method, data ->
                createAction(
                    UnsupportedAction(
                        method,
                        data
                    )
                )
            }
        )
    }

    /**
     * All factories in one map. On a duplicate key the later putAll wins, so canvas entries
     * override path entries, which override paint entries.
     */
    private val actionFactoryMap: HashMap<String, DrawStepFactory> by lazy {
        hashMapOf<String, DrawStepFactory>().apply {
            putAll(paintFactoryMap)
            putAll(pathFactoryMap)
            putAll(canvasFactoryMap)
        }
    }

    /**
     * Action that owns one argument value of type T. prepare creates the value, finish and draw
     * hand it to the hooks, and release hands it over one last time and drops it. Calling finish,
     * draw or release before prepare, or any of them after release, throws NullPointerException.
     */
    internal abstract class TypedAction<T> : DrawAction {

        companion object {

            /**
             * Starts a Builder whose creator block runs once, when the built action is prepared.
             */
            fun <T> of(extraCreatorBlock: () -> T): Builder<T> = Builder(extraCreatorBlock)

        }

        private var value: T? = null

        final override fun prepare(paint: CanvasPaint) {
            value = create()
            onPrepare(paint, value ?: throw NullPointerException())
        }

        final override fun finish(paint: CanvasPaint) {
            onFinish(paint, value ?: throw NullPointerException())
        }

        /**
         * After release the value is gone, so a released step cannot be drawn again.
         */
        final override fun release() {
            onRelease(value ?: throw NullPointerException())
            value = null
        }

        final override fun draw(canvas: Canvas, paint: CanvasPaint) {
            onDraw(canvas, paint, value ?: throw NullPointerException())
        }

        abstract fun onDraw(canvas: Canvas, paint: CanvasPaint, args: T)

        open fun onPrepare(paint: CanvasPaint, args: T) {
        }

        open fun onFinish(paint: CanvasPaint, args: T) {
        }

        open fun onRelease(args: T) {
        }

        abstract fun create(): T

        /**
         * Collects the lambdas for an action and builds an anonymous TypedAction from them. create
         * builds it and wraps it through the context's createAction in one call.
         */
        class Builder<T>(extraCreatorBlock: () -> T) {
            private var creatorBlock: (() -> T)? = extraCreatorBlock
            private var drawBlock: ((Canvas, CanvasPaint, T) -> Unit)? = null
            private var prepareBlock: ((CanvasPaint, T) -> Unit)? = null
            private var finishBlock: ((CanvasPaint, T) -> Unit)? = null
            private var releaseBlock: ((T) -> Unit)? = null

            fun draw(block: (Canvas, CanvasPaint, T) -> Unit): Builder<T> {
                drawBlock = block
                return this
            }

            fun release(block: (T) -> Unit): Builder<T> {
                releaseBlock = block
                return this
            }

            fun build(): TypedAction<T> {
                return object : TypedAction<T>() {
                    override fun create(): T {
                        // The creator runs only once and is cleared after use, so preparing the
                        // same built action a second time throws.
                        val block = creatorBlock ?: throw NullPointerException()
                        val result = block.invoke()
                        creatorBlock = null
                        return result
                    }

                    override fun onDraw(canvas: Canvas, paint: CanvasPaint, args: T) {
                        drawBlock?.invoke(canvas, paint, args)
                    }

                    override fun onPrepare(paint: CanvasPaint, args: T) {
                        prepareBlock?.invoke(paint, args)
                        prepareBlock = null
                    }

                    override fun onFinish(paint: CanvasPaint, args: T) {
                        finishBlock?.invoke(paint, args)
                        finishBlock = null
                    }

                    /**
                     * Release also drops the draw block, so the action cannot draw after release.
                     */
                    override fun onRelease(args: T) {
                        drawBlock = null
                        releaseBlock?.invoke(args)
                        releaseBlock = null
                    }
                }
            }

            fun create(context: CanvasContext): DrawStep = context.createAction(build())
        }
    }

    /**
     * actions holds steps waiting for the next drawAll, and lastActions holds the last batch
     * queued. drawnActions holds the steps drawAll last ran, which are replayed when nothing new
     * is pending.
     */
    private val actions = ArrayList<DrawStep>()
    private val lastActions = ArrayList<DrawStep>()
    private val drawnActions = ArrayList<DrawStep>()

    /**
     * Each item must be an object with a string method and an array data, or the JSON getters
     * throw. Steps are created and prepared in order, and unknown methods become UnsupportedAction
     * steps instead of failing.
     */
    private fun parseActionList(array: JSONArray): List<DrawStep> {
        return ArrayList<DrawStep>(array.length()).also {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val method = item.getString("method")
                val data = item.getJSONArray("data")
                val action =
                    actionFactoryMap[method]?.create(method, data) ?: createAction(
                        UnsupportedAction(
                            method,
                            data
                        )
                    )
                it.add(action)
            }
        }
    }

    /**
     * Public entry for a batch of commands; updateActions decides how ignoreExisting merges it
     * with earlier batches.
     */
    fun drawActions(actions: JSONArray, ignoreExisting: Boolean) {
        updateActions(parseActionList(actions), ignoreExisting)
    }

    /**
     * Builds the pending list. With ignoreExisting, the new steps are added after the whole
     * previous batch. Otherwise they replace it, and an empty batch queues the previous one again.
     */
    private fun updateActions(actions: List<DrawStep>, ignoreExisting: Boolean) {
        this.actions.clear()
        if (ignoreExisting) {
            this.actions.addAll(lastActions)
            this.actions.addAll(actions)
        } else {
            if (actions.isEmpty()) {
                this.actions.addAll(lastActions)
            } else {
                this.actions.addAll(actions)
                // A replacing batch always gets a sizing step in front: the stored setSize step if
                // one has been seen, else a new SizeInit step.
                sizeAction.let {
                    if (it == null) {
                        // Without a setSize action, scale the canvas from the view size in dp.
                        this.actions.add(0, createAction(object : SizedAction() {
                            // For example, a view 1080 pixels wide at density 3 gives size 360, so
                            // scaleX is 1080 / 360 = 3 when the canvas matches the view.
                            override fun onDraw(canvas: Canvas, paint: CanvasPaint, size: Size) {
                                scaleX = canvas.width / size.width
                                scaleY = canvas.height / size.height
                                canvas.scale(scaleX, scaleY)
                            }

                            override fun onFinish(paint: CanvasPaint, size: Size) {
                                // The size in dp is the view's pixel size divided by the screen
                                // density.
                                canvasView.context.resources.displayMetrics.density.let {
                                    size.set(canvasView.width / it, canvasView.height / it)
                                }
                            }
                        }).also { it.start() }.also { it.name = "SizeInit" })
                    } else {
                        this.actions.add(0, it)
                    }
                }
            }
        }
        // The queued list becomes lastActions only when it has steps, so a call that queues
        // nothing changes nothing and draws nothing.
        if (this.actions.isNotEmpty()) {
            lastActions.clear()
            lastActions.addAll(this.actions)
            // Only the new steps are started here. Previous steps queued again and the stored size
            // step are not started again; they were started when they first arrived.
            for (action in actions) {
                action.start()
                // Remembers the latest setSize step for later batches.
                if ("setSize" == action.name) {
                    this.sizeAction = action
                }
            }
            invalidateView()
        }
    }

    /**
     * Queues an RGBA image to be drawn on top of existing content. The source rectangle sx, sy,
     * sw, sh is clamped to the w by h image, and the destination is placed at dx, dy plus the
     * source origin.
     */
    fun drawRgbaBytes(
        rgbaBytes: ByteArray,
        w: Int,
        h: Int,
        dx: Float,
        dy: Float,
        sx: Int,
        sy: Int,
        sw: Int,
        sh: Int
    ) {
        // sw and sh are reused as the right and bottom edges. With sx 10, sw 50 and w 40, the
        // right edge is min(60, 40) = 40, so the drawn width dw is 30.
        val sw = Math.min(sx + sw, w)
        val sh = Math.min(sy + sh, h)
        val src = Rect(sx, sy, sw, sh)
        // Destination keeps the clipped source size.
        val dw = Math.min(sw - sx, w)
        val dh = Math.min(sh - sy, h)
        val dest = RectF(sx + dx, sy + dy, dx + sx + dw, sy + dy + dh)
        // The bitmap is built once, when the step is prepared at creation, and passed to
        // BitmapRecycler when the step is stopped.
        val action = TypedAction.of {
            // Four bytes make one pixel, so a byte count that is not a multiple of 4 makes
            // rgbaToArgb throw here.
            val array = IntArray(rgbaBytes.size / 4)
            // After the byte swap, each 4 bytes read as one big-endian int form an ARGB color,
            // which is what setPixels takes.
            val buffer = ByteBuffer.wrap(rgbaToArgb(rgbaBytes))
                .order(ByteOrder.BIG_ENDIAN)
                .asIntBuffer()
            buffer.get(array)
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                setPixels(array, 0, w, 0, 0, w, h)
            }
        }.draw { canvas, paint, bitmap ->
            if (clipSaveCount > saveCount) {
                // Restores back past the first clip's save, removing the clip before the bitmap is
                // drawn. This happens only when a clip was recorded with a save count above this
                // drawing's own save.
                canvas.restoreToCount(clipSaveCount)
            }
            paint.applyFillAndStroke()
            canvas.drawBitmap(bitmap, src, dest, paint)
        }.release(BitmapRecycler).create(this)
        // Added with ignoreExisting set, so the bitmap is drawn after the previous batch instead
        // of replacing it.
        updateActions(listOf(action), true)
    }

    private fun containsActionNamed(actions: List<DrawStep>, name: String): Boolean {
        for (action in actions) {
            if (action.name == name) {
                return true
            }
        }
        return false
    }

    fun getContext(): Context {
        return canvasView.context
    }

    fun invalidateView() {
        // Android allows invalidate only on the main thread; other threads use postInvalidate,
        // which queues the call there.
        if (ThreadUtils.isMainThread()) {
            canvasView.invalidate()
        } else {
            canvasView.postInvalidate()
        }
    }

    /**
     * Empties every step list and the paint stack; the steps are dropped without stop being
     * called.
     */
    fun clearActions() {
        fun recycle(steps: ArrayList<DrawStep>) {
            steps.clear()
        }
        recycle(drawnActions)
        recycle(lastActions)
        recycle(actions)
        paintStack.clear()
    }

    private val paintStack = Stack<CanvasPaint>()

    /**
     * New steps are drawn once and then moved into drawnActions. Later calls with nothing pending
     * replay drawnActions instead.
     */
    fun drawAll(canvas: Canvas) {
        beginDrawing()
        // Restoring to this count at the end undoes everything the steps saved, clipped or
        // transformed, so unbalanced saves in one pass do not leak into the next.
        saveCount = canvas.save()
        if (actions.isNotEmpty()) {
            for (drawAction in actions) {
                drawAction.draw(canvas)
            }
            drawnActions.clear()
            drawnActions.addAll(actions)
            actions.clear()
        } else if (drawnActions.isNotEmpty()) {
            for (drawAction in drawnActions) {
                drawAction.draw(canvas)
            }
        }
        canvas.restoreToCount(saveCount)
        endDrawing()
    }

    /**
     * Renders the whole view and hands the bitmap to a background task. The task crops to x, y,
     * width, height, scales to the destination size and writes a file of the given type into
     * tempDir, then reports through onSuccess or onFail.
     */
    fun exportToFile(
            tempDir: File,
            x: Float,
            y: Float,
            width: Float,
            height: Float,
            destWidth: Int,
            destHeight: Int,
            fileType: String,
            quality: Float,
            onSuccess: (File) -> Unit,
            onFail: (Throwable) -> Unit
    ) {
        val pngCheck = IsPngPredicate(fileType)
        // Canvas units become pixels through the scale from the previous drawing, read before
        // drawAll runs below: x 20 at scale 3 is pixel 60.
        val realX = (x * scaleX).toInt()
        val realY = (y * scaleY).toInt()
        val realWidth = (width * scaleX).toInt()
        val realHeight = (height * scaleY).toInt()
        // A destination size of -1 keeps the cropped size.
        val realDestWidth = if (destWidth == -1) realWidth else destWidth
        val realDestHeight = if (destHeight == -1) realHeight else destHeight
        // Quality from 0 to 1 becomes a percent clamped to 0..100: 0.85 gives 85, and 1.5 gives
        // 100.
        val realQuality = quality.times(100).toInt().coerceAtLeast(0).coerceAtMost(100)
        val bitmap = Bitmap.createBitmap(canvasView.width, canvasView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.save()
        // drawAll moves pending steps into drawnActions, so exporting consumes them just as a view
        // draw would.
        drawAll(canvas)
        canvas.restore()
        AsyncTaskRunner.run(
                SaveCroppedBitmapTask(
                        bitmap,
                        realX,
                        realY,
                        realWidth,
                        realHeight,
                        realDestWidth,
                        realDestHeight,
                        tempDir,
                        fileType,
                        pngCheck,
                        realQuality
                )
        ).success(FileCallbackAdapter(onSuccess)).error(ErrorCallbackAdapter(onFail)).start()
    }

}
