/*
 * Parses text-drawing arguments from a JSON array into TextParams; only the text at index 0 is
 * required.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.extensions.nanOrDefault
import org.json.JSONArray

internal class FillTextArgsParser(private val array: JSONArray) : Function0<CanvasContext.TextParams> {

    override fun invoke(): CanvasContext.TextParams {
        val text = array.getString(0)
        val x = array.optDouble(1).toFloat()
        val y = array.optDouble(2).toFloat()
        // An absent index 3 yields NaN from optDouble, which is handed to nanOrDefault with -1f.
        val maxWidth = array.optDouble(3).nanOrDefault(-1f).toFloat()
        return CanvasContext.TextParams(text, x, y, maxWidth)
    }

}
