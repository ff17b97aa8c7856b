/*
 * Adds, repositions and removes CanvasView children from JSON requests, finding each view later by
 * the canvasId stored as its tag. Each method parses params into CanvasParams and returns
 * silently, with no callback, on null or bad JSON. On success it reports through
 * pageCore.invokeCallback, so setPageCore must be called first, or the lateinit access throws.
 * Remove and update of an unknown id also return with no callback.
 */
package com.syvonix.lib.applet.canvas

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.extensions.dpToPixels
import com.syvonix.lib.applet.extensions.nullToZero
import com.syvonix.lib.applet.model.CanvasParams
import com.syvonix.lib.applet.page.PageContainer
import com.syvonix.lib.applet.canvas.draw.CanvasView
import com.syvonix.lib.applet.widget.LayoutContainer
import com.google.gson.Gson

internal class CanvasLayer(context: Context) : LayoutContainer(context) {

    private val gson = Gson()
    private lateinit var pageCore: PageContainer

    fun setPageCore(pageCore: PageContainer) {
        this.pageCore = pageCore
    }

    /**
     * The id is not checked for duplicates; a repeated id adds a second view, and later lookups
     * get whichever match findViewWithTag finds first.
     */
    fun insertCanvas(params: String?, callback: String?) {
        params ?: return
        val canvasParams = try {
            gson.fromJson<CanvasParams>(params, CanvasParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            return
        }

        val positionData = canvasParams.position

        val canvasView = CanvasView(context)
        canvasView.tag = canvasParams.canvasId
        // A missing field skips dpToPixels and hands null to nullToZero.
        val width = positionData.width?.dpToPixels(context).nullToZero()
        val height = positionData.height?.dpToPixels(context).nullToZero()

        val layoutParams = FrameLayout.LayoutParams(width, height).apply {
            leftMargin = positionData.left?.dpToPixels(context).nullToZero()
            topMargin = positionData.top?.dpToPixels(context).nullToZero()
        }

        addView(canvasView, layoutParams)
        pageCore.invokeCallback(callback, apiOkString("insertCanvas"))
    }

    fun removeCanvas(params: String?, callback: String?) {
        params ?: return
        val canvasParams = try {
            gson.fromJson<CanvasParams>(params, CanvasParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            return
        }

        // The drawing actions are cleared before the view is detached.
        findViewWithTag<CanvasView>(canvasParams.canvasId)?.let {
            it.canvasContext.clearActions()
            removeView(it)
            pageCore.invokeCallback(callback, apiOkString("removeCanvas"))
        }
    }

    fun updateCanvas(params: String?, callback: String?) {
        params ?: return
        val canvasParams = try {
            gson.fromJson<CanvasParams>(params, CanvasParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            return
        }

        findViewWithTag<CanvasView>(canvasParams.canvasId)?.let {
            val positionData = canvasParams.position

            // The cast holds because insertCanvas adds every CanvasView with
            // FrameLayout.LayoutParams.
            val layoutParams = it.layoutParams as FrameLayout.LayoutParams
            layoutParams.width = positionData.width?.dpToPixels(context).nullToZero()
            layoutParams.height = positionData.height?.dpToPixels(context).nullToZero()
            layoutParams.leftMargin = positionData.left?.dpToPixels(context).nullToZero()
            layoutParams.topMargin = positionData.top?.dpToPixels(context).nullToZero()

            // The params object is changed in place, so a layout pass must be requested for the
            // new size and margins to take effect.
            it.requestLayout()
            pageCore.invokeCallback(callback, apiOkString("updateCanvas"))
        }
    }

}
