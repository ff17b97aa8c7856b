/*
 * Keeps separate fill and stroke settings, a global alpha, a font choice and a text baseline, and
 * loads only the matching set into the inherited Paint when applyFill, applyStroke or
 * applyFillAndStroke is called. The setters only record state, except the font setters, which also
 * rebuild the typeface. A caller must therefore call an apply method after changing colors or
 * fonts and before drawing. reset and set keep these extra fields in step with the inherited Paint
 * state.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import com.syvonix.lib.applet.client.FinAppTrace
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class CanvasPaint : Paint() {

    /**
     * When non-null, applyFill uses globalAlpha in place of the fill color's own alpha.
     */
    private var fillShader: Shader? = null
    private var fillColor = Color.BLACK
    private var strokeShader: Shader? = null
    private var strokeColor = Color.BLACK
    /**
     * Range 0..255; it scales the alpha of plain colors and is used unchanged with shaders.
     */
    private var globalAlpha = 255
    private var fontStyle = "normal"
    private var fontWeight = "normal"
    private var fontFamily = "sans-serif"
    private var currentTypeface: Typeface = Typeface.DEFAULT
    /**
     * Only the values matched in adjustBaselineY shift text; any other value leaves y unchanged.
     */
    private var textBaseline: String = "normal"

    init {
        isAntiAlias = true
        strokeWidth = 1.4f
    }

    fun setFillShader(style: Shader) {
        fillShader = style
    }

    fun setFillColor(color: Int) {
        fillShader = null
        fillColor = color
    }

    /**
     * Color and typeface are left as the previous apply set them; only style, shader and alpha
     * change here.
     */
    fun applyFillAndStroke(): CanvasPaint {
        style = Style.FILL_AND_STROKE
        shader = null
        alpha = globalAlpha
        return this
    }

    fun applyFill(): CanvasPaint {
        this.style = Style.FILL
        color = this.fillColor
        shader = fillShader
        typeface = currentTypeface
        // Example: globalAlpha 128 with an opaque fill color gives round(128 / 255 * 255) = 128.
        alpha = if (fillShader == null) scaleAlpha(fillColor) else globalAlpha
        return this
    }

    // Scales the color's own alpha by the global alpha, clamped to 0..255.
    private fun scaleAlpha(color: Int): Int {
        return min(255, max(0, (globalAlpha / 255f * Color.alpha(color)).roundToInt()))
    }

    fun setStrokeShader(style: Shader) {
        strokeShader = style
    }

    fun setStrokeColor(color: Int) {
        strokeShader = null
        strokeColor = color
    }

    fun applyStroke(): CanvasPaint {
        style = Style.STROKE
        color = strokeColor
        shader = strokeShader
        typeface = currentTypeface
        alpha = if (strokeShader == null) scaleAlpha(strokeColor) else globalAlpha
        return this
    }

    fun setGlobalAlpha(alpha: Int) {
        this.globalAlpha = alpha
    }

    fun setFontStyle(style: String) {
        fontStyle = style
        // Rebuilding here means the apply methods only copy the finished typeface.
        currentTypeface = resolveTypeface()
    }

    fun setFontWeight(weight: String) {
        fontWeight = weight
        currentTypeface = resolveTypeface()
    }

    fun setFontFamily(family: String) {
        fontFamily = family
        currentTypeface = resolveTypeface()
    }

    private fun resolveTypeface(): Typeface {
        // Only the exact strings "bold" and "italic" count; numeric weights such as "700" give a
        // regular face.
        val isBold = fontWeight == "bold"
        val isItalic = fontStyle == "italic"
        // Any other name, including "sans-serif", maps to the sans-serif face.
        val family = when (fontFamily) {
            "serif" -> Typeface.SERIF
            "monospace" -> Typeface.MONOSPACE
            else -> Typeface.SANS_SERIF
        }
        return when {
            isItalic -> Typeface.create(family, if (isBold) Typeface.BOLD_ITALIC else Typeface.ITALIC)
            else -> Typeface.create(family, if (isBold) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    fun setTextBaseline(baseline: String) {
        textBaseline = baseline
    }

    /**
     * Turns a y given for the chosen baseline into the alphabetic baseline y that Canvas.drawText
     * expects. Ascent is negative and descent positive, so "top" with ascent -20 and top 100
     * returns 100 - (-20) = 120.
     */
    fun adjustBaselineY(top: Float): Float {
        FinAppTrace.d("MyPaint", "getTextBaselineYOf(leading=${fontMetrics.leading}, top=${fontMetrics.top}, ascent=${fontMetrics.ascent}, descent=${fontMetrics.descent}, bottom=${fontMetrics.bottom}) ")
        val offset = when (textBaseline) {
            "top" -> fontMetrics.ascent
            "hanging" -> fontMetrics.ascent
            "middle" -> (fontMetrics.ascent + fontMetrics.descent) / 2
            "alphabetic" -> return top
            "ideographic" -> fontMetrics.descent
            "bottom" -> fontMetrics.descent
            else -> return top
        }
        return top - offset
    }

    /**
     * Restores the constructor and field defaults, so a reset paint behaves like a new one.
     */
    override fun reset() {
        super.reset()
        isAntiAlias = true
        strokeWidth = 1.4f
        fillShader = null
        fillColor = Color.BLACK
        globalAlpha = 255
        strokeShader = null
        strokeColor = Color.BLACK
        fontStyle = "normal"
        fontWeight = "normal"
        fontFamily = "sans-serif"
        currentTypeface = Typeface.DEFAULT
        textBaseline = "normal"
    }

    /**
     * Copy the specified paint attributes into this paint.
     * @param paint The paint whose attributes are copied into this paint
     */
    override fun set(paint: Paint?) {
        super.set(paint)
        // A plain Paint copies only the inherited attributes and leaves these fields unchanged.
        if (paint is CanvasPaint) {
            fillShader = paint.fillShader
            fillColor = paint.fillColor
            strokeShader = paint.strokeShader
            strokeColor = paint.strokeColor
            globalAlpha = paint.globalAlpha
            fontStyle = paint.fontStyle
            fontWeight = paint.fontWeight
            fontFamily = paint.fontFamily
            currentTypeface = paint.currentTypeface
            textBaseline = paint.textBaseline
        }
    }
}
