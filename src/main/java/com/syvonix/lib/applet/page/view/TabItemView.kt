package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.extensions.dipToPx
import com.syvonix.lib.applet.model.TabItemInfo
import java.io.File

/**
 * One tab: icon (the selected or the normal one, from the applet's files; a dot in the state's
 * colour when the file can't be read), text in the state's colour, a red dot and a badge.
 */
class TabItemView(
    context: Context,
    val tabItemInfo: TabItemInfo?,
    private val sourceDir: String?,
    private val showIcon: Boolean
) : FrameLayout(context) {

    private val content = LinearLayout(context)
    private val iconView = ImageView(context)
    private val textView = TextView(context)
    private val redDot = TextView(context)
    /**
     * The icon paths are held here so setIcons can replace them while tabItemInfo stays as given.
     */
    private var iconPath: String? = tabItemInfo?.iconPath
    private var selectedIconPath: String? = tabItemInfo?.selectedIconPath
    private var color = ContextCompat.getColor(context, R.color.page_tab_text_color)
    private var selectedColor = ContextCompat.getColor(context, R.color.page_tab_selected_text_color)
    private var redDotColor = ContextCompat.getColor(context, R.color.page_red_dot)
    private var badgeText: String? = null
    private var redDotShown = false

    val pagePath: String?
        get() = tabItemInfo?.pagePath

    init {
        content.gravity = Gravity.CENTER
        content.orientation = LinearLayout.VERTICAL
        iconView.scaleType = ImageView.ScaleType.FIT_CENTER
        content.addView(iconView, LinearLayout.LayoutParams(dipToPx(24), dipToPx(24)))
        textView.textSize = if (showIcon) 10f else 14f
        textView.gravity = Gravity.CENTER
        textView.setSingleLine()
        textView.text = tabItemInfo?.text.orEmpty()
        content.addView(textView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        redDot.gravity = Gravity.CENTER
        redDot.textSize = 10f
        redDot.setTextColor(0xFFFFFFFF.toInt())
        redDot.visibility = GONE
        addView(redDot, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            // The offset from the centre puts the dot near the top right of the 24 dp icon.
            leftMargin = dipToPx(16)
            topMargin = dipToPx(2)
        })
        // This draws the starting, unselected state once every child exists.
        refresh()
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        refresh()
    }

    /** An empty or null text keeps the current one. */
    fun setText(text: String?) {
        if (!text.isNullOrEmpty()) textView.text = text
    }

    /** Empty or null colours keep the current ones. */
    fun setColors(color: Int?, selectedColor: Int?) {
        color?.let { this.color = it }
        selectedColor?.let { this.selectedColor = it }
        refresh()
    }

    /** Empty or null paths keep the current icons. */
    fun setIcons(iconPath: String?, selectedIconPath: String?) {
        if (!iconPath.isNullOrEmpty()) this.iconPath = iconPath
        if (!selectedIconPath.isNullOrEmpty()) this.selectedIconPath = selectedIconPath
        refresh()
    }

    fun setRedDotColor(color: Int) {
        redDotColor = color
        refresh()
    }

    fun setRedDot(show: Boolean) {
        redDotShown = show
        refresh()
    }

    /** A badge text replaces the red dot; null removes the badge. */
    fun setBadge(text: String?) {
        badgeText = text
        refresh()
    }

    fun setHorizontal(horizontal: Boolean) {
        content.orientation = if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        (textView.layoutParams as LinearLayout.LayoutParams).leftMargin = if (horizontal) dipToPx(4) else 0
        content.requestLayout()
    }

    private fun refresh() {
        val stateColor = if (isSelected) selectedColor else color
        textView.setTextColor(stateColor)
        val path = if (isSelected) selectedIconPath else iconPath
        // The icon is hidden only when showIcon is false or neither path is set. If just one
        // state's path is missing, that state shows the dot fallback.
        if (!showIcon || (iconPath.isNullOrEmpty() && selectedIconPath.isNullOrEmpty())) {
            iconView.visibility = GONE
        } else {
            iconView.visibility = VISIBLE
            val bitmap = loadIcon(path)
            if (bitmap != null) {
                iconView.setImageDrawable(BitmapDrawable(resources, bitmap))
            } else {
                iconView.setImageDrawable(GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(stateColor)
                })
            }
        }
        // A badge takes priority over the red dot, whatever redDotShown says.
        val badge = badgeText
        redDot.background = GradientDrawable().apply {
            setColor(redDotColor)
            // An 8 dp radius rounds the 16 dp badge into a pill and the 8 dp dot into a circle.
            cornerRadius = dipToPx(8).toFloat()
        }
        when {
            badge != null -> {
                redDot.text = badge
                redDot.minWidth = dipToPx(16)
                redDot.minHeight = dipToPx(16)
                redDot.setPadding(dipToPx(4), 0, dipToPx(4), 0)
                redDot.visibility = VISIBLE
            }
            redDotShown -> {
                redDot.text = ""
                redDot.minWidth = dipToPx(8)
                redDot.minHeight = dipToPx(8)
                redDot.setPadding(0, 0, 0, 0)
                redDot.visibility = VISIBLE
            }
            else -> redDot.visibility = GONE
        }
    }

    private fun loadIcon(path: String?): Bitmap? {
        if (path.isNullOrEmpty()) return null
        // Paths resolve against the applet's source dir with the leading "/" dropped; for example,
        // "/img/home.png" under D becomes D/img/home.png. Without a source dir the path is used as
        // given.
        val file = if (sourceDir != null) File(sourceDir, path.removePrefix("/")) else File(path)
        // A missing file, or one decodeFile can't read, yields null and the dot fallback.
        return if (file.isFile) BitmapFactory.decodeFile(file.absolutePath) else null
    }
}
