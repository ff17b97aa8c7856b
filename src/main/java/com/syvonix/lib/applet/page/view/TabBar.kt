/*
 * Reads AppConfig once in its constructor to build the items, apply the bar style and lay the
 * items out for the current orientation. Later calls each change one aspect: colours for the whole
 * bar or for one tab, text, icons, red dot and badge by index, and the selected tab by page path.
 * Index-based calls do nothing for an index with no tab.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.extensions.dipToPx
import com.syvonix.lib.applet.model.TabItemInfo
import com.syvonix.lib.applet.utils.ColorUtils

/**
 * The tab bar of app.json's "tabBar": one TabItemView per item of its list, coloured from its
 * color / selectedColor / backgroundColor / borderStyle. A tap is reported to the listener; the
 * owner selects the tab (setSelectedPath) when it switches to it.
 */
class TabBar(context: Context, private val appConfig: AppConfig) : LinearLayout(context) {

    interface TabBarListener {
        fun onTabItemTap(index: Int, tabItemInfo: TabItemInfo?)
    }

    private val border = View(context)
    private val itemsLayout = LinearLayout(context)
    private val items = ArrayList<TabItemView>()
    private var listener: TabBarListener? = null

    init {
        orientation = VERTICAL
        // A top bar is 44 dp tall with its 1 px border below the items; a bottom bar is 50 dp tall
        // with the border above them.
        val top = appConfig.isTopTabBar()
        itemsLayout.orientation = HORIZONTAL
        if (!top) addView(border, LayoutParams(LayoutParams.MATCH_PARENT, 1))
        addView(itemsLayout, LayoutParams(LayoutParams.MATCH_PARENT, dipToPx(if (top) 44 else 50)))
        if (top) addView(border, LayoutParams(LayoutParams.MATCH_PARENT, 1))

        val sourceDir = appConfig.getMiniAppSourcePath(context)
        appConfig.getTabItemList()?.forEachIndexed { index, info ->
            val item = TabItemView(context, info, sourceDir, !top)
            // A tap only reports its list index and info; selection changes only through
            // setSelectedPath.
            item.setOnClickListener { listener?.onTabItemTap(index, info) }
            // Zero width with weight 1 gives each tab an equal share of the width.
            itemsLayout.addView(item, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            items.add(item)
        }
        setStyle(appConfig.tabBarColor, appConfig.tabBarSelectedColor, appConfig.tabBarBackgroundColor, appConfig.tabBarBorderStyle)
        updateLayout(resources.configuration.orientation)
    }

    fun setTabBarListener(listener: TabBarListener?) {
        this.listener = listener
    }

    /** Landscape puts each tab's icon beside its text in a lower bar. */
    fun updateLayout(orientation: Int) {
        // A top bar keeps the same layout in every orientation.
        if (appConfig.isTopTabBar()) return
        val landscape = orientation == Configuration.ORIENTATION_LANDSCAPE
        items.forEach { it.setHorizontal(landscape) }
        itemsLayout.layoutParams.height = dipToPx(if (landscape) 40 else 50)
        itemsLayout.requestLayout()
    }

    /** Selects the tab whose page path equals path (leading "/" ignored), deselects the others. */
    fun setSelectedPath(path: String?) {
        // Both sides drop the query and the leading slash, so "/pages/a?x=1" and "pages/a" both
        // become "pages/a". A null path deselects every tab.
        val target = normalize(path)
        items.forEach { it.isSelected = target != null && normalize(it.pagePath) == target }
    }

    /**
     * Returns the first selected tab, or null when none is selected.
     */
    fun getCurrentTabItemView(): TabItemView? = items.firstOrNull { it.isSelected }

    /** Colours of the whole bar; null or empty values keep the current ones. */
    fun setStyle(color: String?, selectedColor: String?, backgroundColor: String?, borderStyle: String?) {
        items.forEach { it.setColors(parse(color), parse(selectedColor)) }
        val background = parse(backgroundColor)
        if (background != null) {
            setBackgroundColor(background)
        } else if (this.background == null) {
            setBackgroundColor(ContextCompat.getColor(context, R.color.page_tab_background))
        }
        when {
            // "white" and "black" set the border colour; any other value keeps the current border,
            // except that a border with no colour yet gets black.
            borderStyle == "white" -> border.setBackgroundColor(ContextCompat.getColor(context, R.color.page_tab_border_white))
            borderStyle == "black" || border.background == null ->
                border.setBackgroundColor(ContextCompat.getColor(context, R.color.page_tab_border_black))
        }
    }

    fun setItemText(index: Int, text: String?) {
        items.getOrNull(index)?.setText(text)
    }

    /** Colours of one tab; the background colour goes to that tab alone. */
    fun setItemStyle(index: Int, color: String?, selectedColor: String?, backgroundColor: String?) {
        val item = items.getOrNull(index) ?: return
        item.setColors(parse(color), parse(selectedColor))
        parse(backgroundColor)?.let { item.setBackgroundColor(it) }
    }

    fun setItemIcons(index: String?, iconPath: String?, selectedIconPath: String?, redDotColor: String?) {
        // The index arrives as a string, and a non-number or an index with no tab changes nothing.
        val item = index?.toIntOrNull()?.let { items.getOrNull(it) } ?: return
        item.setIcons(iconPath, selectedIconPath)
        parse(redDotColor)?.let { item.setRedDotColor(it) }
    }

    fun setItemRedDot(index: Int, show: Boolean) {
        items.getOrNull(index)?.setRedDot(show)
    }

    fun setItemBadge(index: Int, text: String?) {
        items.getOrNull(index)?.setBadge(text)
    }

    private fun parse(color: String?): Int? =
        if (color.isNullOrEmpty()) null else ColorUtils.parseColor(color)

    private fun normalize(path: String?): String? =
        path?.let { Uri.parse(it).path }?.removePrefix("/")
}
