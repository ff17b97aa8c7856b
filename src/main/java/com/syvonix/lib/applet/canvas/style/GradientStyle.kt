/*
 * A canvas gradient style that builds a linear or radial Android shader from JSON positions and
 * colour stops, then sets it as the paint's fill or stroke shader. The shader is created lazily on
 * the first fill or stroke and reused by every later call, so the JSON is parsed only once. type
 * selects the shader kind; any other value throws IllegalArgumentException when the shader is
 * first needed, not at construction.
 */
package com.syvonix.lib.applet.canvas.style

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.RadialGradient
import android.graphics.Shader
import com.syvonix.lib.applet.canvas.draw.CanvasContext
import com.syvonix.lib.applet.canvas.draw.CanvasPaint
import com.syvonix.lib.applet.extensions.getColorChannel
import org.json.JSONArray

internal class GradientStyle(
    canvasContext: CanvasContext,
    type: String,
    private val positionJA: JSONArray,
    private val stopJA: JSONArray
) : StyleAction(canvasContext, type) {
    /**
     * Assigned only by createShader; lateinit lets the isInitialized check tell whether it has
     * been built.
     */
    private lateinit var gradient: Shader

    private fun createShader(context: Context) {
        // Returning early keeps one Shader instance for every later fill and stroke.
        if (this::gradient.isInitialized) {
            return
        }

        gradient = when (type) {
            "linear" -> {
                let {
                    // Each stop is [offset, [r, g, b, a]], and offsets and colors are filled in
                    // parallel. For example, stops [[0, c0], [1, c1]] yield offsets [0f, 1f] and
                    // colors [c0, c1]. Android's gradient constructors reject arrays with fewer
                    // than two colors.
                    val size = stopJA.length()
                    val offsets = FloatArray(size)
                    val colors = IntArray(size)
                    for (i in 0 until size) {
                        val stop = stopJA.getJSONArray(i)
                        // getDouble and getJSONArray throw JSONException on a missing or malformed
                        // stop, so bad input fails here instead of producing a partial gradient.
                        offsets[i] = stop.getDouble(0).toFloat()
                        val rgba = stop.getJSONArray(1)
                        colors[i] = Color.argb(
                            rgba.getColorChannel(3), // a
                            rgba.getColorChannel(0), // r
                            rgba.getColorChannel(1), // g
                            rgba.getColorChannel(2) // b
                        )
                    }
                    // Position holds x0, y0, x1, y1; like a canvas gradient, the end colours
                    // extend past the end points.
                    LinearGradient(
                        positionJA.getDouble(0).toFloat(),
                        positionJA.getDouble(1).toFloat(),
                        positionJA.getDouble(2).toFloat(),
                        positionJA.getDouble(3).toFloat(),
                        colors,
                        offsets,
                        Shader.TileMode.CLAMP
                    )
                }
            }

            "radial" -> {
                // Stops are parsed exactly as in the linear branch.
                let {
                    val size = stopJA.length()
                    val offsets = FloatArray(size)
                    val colors = IntArray(size)
                    for (i in 0 until size) {
                        val stop = stopJA.getJSONArray(i)
                        offsets[i] = stop.getDouble(0).toFloat()
                        val rgba = stop.getJSONArray(1)
                        colors[i] = Color.argb(
                            rgba.getColorChannel(3), // a
                            rgba.getColorChannel(0), // r
                            rgba.getColorChannel(1), // g
                            rgba.getColorChannel(2) // b
                        )
                    }
                    // Position holds centre x, centre y and radius. Android throws if the radius
                    // is not positive.
                    RadialGradient(
                        positionJA.getDouble(0).toFloat(),
                        positionJA.getDouble(1).toFloat(),
                        positionJA.getDouble(2).toFloat(),
                        colors,
                        offsets,
                        Shader.TileMode.CLAMP
                    )
                }
            }

            else -> throw IllegalArgumentException(
                "Create GradientStyle($type, $positionJA, $stopJA)" +
                        " error, unknown type($type)."
            )
        }
    }

    /**
     * Builds the shader if needed, then sets it; fill and stroke share the same Shader.
     */
    override fun fill(context: Context, paint: CanvasPaint) {
        createShader(context)
        paint.setFillShader(gradient)
    }

    /**
     * The same lazily built shader serves stroking too.
     */
    override fun stroke(context: Context, paint: CanvasPaint) {
        createShader(context)
        paint.setStrokeShader(gradient)
    }

    override fun dispose() {
    }
}
