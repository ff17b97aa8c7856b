/*
 * Measures the menu button container and reports its rectangle in dp twice: under "horizontal" for
 * landscape and under "vertical" for portrait. The rect for the current orientation uses the
 * view's on-screen x. The rect for the other orientation is estimated from screen width, height
 * and status bar height. Sizes and top come from laid-out views, so a call before layout yields
 * zeros.
 */
package com.syvonix.lib.applet.api.menu

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.View
import android.widget.RelativeLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.getFloatScreenHeight
import com.syvonix.lib.applet.extensions.getFloatScreenWidth
import com.syvonix.lib.applet.extensions.getScreenOrientation
import com.syvonix.lib.applet.extensions.getStatusBarHeight
import org.json.JSONObject

class MenuHandler(private val context: Context) {

    private val resources: Resources by lazy {
        context.resources
    }

    fun getMenuButtonRect(buttonContainer: RelativeLayout): JSONObject {
        // Orientation and metrics are read once and shared by both rects. If a put throws, the
        // exception is printed and the partly filled result is still returned.
        val orientation = context.getScreenOrientation()
        val metrics = resources.displayMetrics
            val result = JSONObject()
            try {
                result
                    .put("horizontal", getLandscapeRect(buttonContainer, orientation, metrics))
                    .put("vertical", getPortraitRect(buttonContainer, orientation, metrics))
                FinAppTrace.d("MenuHandler", "getMenuButtonBoundingClientRect : $result")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
    }

    private fun getLandscapeRect(
        buttonContainer: RelativeLayout,
        orientation: Int,
        metrics: DisplayMetrics
    ): JSONObject {
        val density = metrics.density
        val containerWidth = buttonContainer.width
        val containerHeight = buttonContainer.height
        // Pixels become dp by dividing by density and truncating: at density 2.75, 264 px is 96 dp
        // and 100 px is 36.36, so 36.
        val widthDp = (containerWidth / density).toInt()
        val heightDp = (containerHeight / density).toInt()

        val location = IntArray(2)
        // Only the screen x is used; the vertical position comes from the parent's top, which is
        // relative to that parent's own parent.
        buttonContainer.getLocationOnScreen(location)
        val x = location[0]
        // 获取buttonContainer父布局的top
        val top = (buttonContainer.parent as View).top

        val result = JSONObject()
        // 根据buttonContainer相对于屏幕左边的距离
        val leftPx = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            x.toFloat()
        } else {
            // 非横屏时按屏幕尺寸推算横屏下的左边距
            val statusBarHeight = context.getStatusBarHeight()
            // surfaceWidth is the gap to the right of the container in the current width, and
            // landscape width is taken as the current height plus the status bar. For example,
            // width 1080, x 800 and container 240 give a 40 px gap; height 2200 plus 80 gives
            // 2280; so left is 2280 - 40 - 240 = 2000 px.
            val surfaceWidth = context.getFloatScreenWidth() - (x + containerWidth)
            val screenWidth = context.getFloatScreenHeight() + statusBarHeight
            (screenWidth - surfaceWidth - containerWidth).toFloat()
        }

        // right and bottom are built from the truncated left, top, width and height, so they can
        // be one off from converting the pixel edges directly.
        val left = (leftPx / density).toInt()
        // No status bar offset is added here, unlike the portrait top.
        val topDp = (top / density).toInt()
        try {
            result
                .put("width", widthDp)
                .put("height", heightDp)
                .put("left", left)
                .put("top", topDp)
                .put("right", left + widthDp)
                .put("bottom", topDp + heightDp)
            FinAppTrace.d("MenuHandler", "getLandscape : $result")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    private fun getPortraitRect(
        buttonContainer: RelativeLayout,
        orientation: Int,
        metrics: DisplayMetrics
    ): JSONObject {
        val density = metrics.density
        val containerWidth = buttonContainer.width
        val containerHeight = buttonContainer.height
        val widthDp = (containerWidth / density).toInt()
        val heightDp = (containerHeight / density).toInt()

        // 根据buttonContainer相对于屏幕左边的距离
        val location = IntArray(2)
        buttonContainer.getLocationOnScreen(location)
        val x = location[0]
        // 获取buttonContainer父布局的top
        val top = (buttonContainer.parent as View).top

        val result = JSONObject()
        val statusBarHeight = context.getStatusBarHeight()
        val leftPx = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏时按屏幕尺寸推算竖屏下的左边距
            val surfaceWidth = context.getFloatScreenWidth() + statusBarHeight - (x + containerWidth)
            // This mirrors the landscape estimate. For example, width 2400, status bar 80, x 2100
            // and container 240 give a gap of 140; with height 1080, left is 1080 - 140 - 240 =
            // 700 px.
            val screenWidth = context.getFloatScreenHeight() - surfaceWidth - containerWidth
            screenWidth.toFloat()
        } else {
            x.toFloat()
        }
        val left = (leftPx / density).toInt()
        // The parent's top is shifted down by the status bar before converting: 20 + 80 = 100 px
        // at density 2.5 is 40 dp.
        val topDp = ((top + statusBarHeight) / density).toInt()
        try {
            result
                .put("width", widthDp)
                .put("height", heightDp)
                .put("left", left)
                .put("top", topDp)
                .put("right", left + widthDp)
                .put("bottom", topDp + heightDp)
            FinAppTrace.d("MenuHandler", "getPortrait : $result")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
}
