package com.syvonix.lib.applet.main

import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.page.PageChangeListener
import com.syvonix.lib.applet.page.PageInstance
import com.syvonix.lib.applet.servicehost.ServiceView

/**
 * The applet's page stack: one PageInstance per opened page, stacked in [container] (the top one
 * is shown). A tab page is one PageInstance holding a container per tab.
 */
class PageManager internal constructor(
    private val activity: FinAppHomeActivity,
    private val container: FrameLayout,
    private val appConfig: AppConfig,
    private val webApisManager: WebApisManager,
    private val serviceView: ServiceView
) {

    private val pages = ArrayList<PageInstance>()

    /** A swipe back on the bottom page closes the applet. */
    private val backGestureChecker = PageInstance.BackGestureChecker { page -> pages.firstOrNull() === page }

    init {
        container.addOnLayoutChangeListener(PageChangeListener(activity, this))
    }

    fun getTopPage(): PageInstance? = pages.lastOrNull()

    fun getCurrentPage(): PageInstance? = getTopPage()

    fun getPages(): List<PageInstance> = pages

    fun getPageCount(): Int = pages.size

    fun findPage(webViewId: Int): PageInstance? = pages.lastOrNull { it.hasPageCoreById(webViewId) }

    private fun push(url: String): PageInstance {
        val page = PageInstance(activity, url, appConfig, webApisManager, serviceView, activity, backGestureChecker)
        pages.add(page)
        container.addView(page, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return page
    }

    private fun pop(): PageInstance? {
        val page = pages.removeLastOrNull() ?: return null
        container.removeView(page)
        return page
    }

    /** Opens the applet's first page. */
    fun launch(url: String) {
        FinAppTrace.d(TAG, "launch $url")
        push(url).onAppLaunch(url)
    }

    fun navigateTo(url: String) {
        push(url).onNavigateTo(url)
    }

    /** Closes delta pages (at least one, never the bottom one); false when there is none to close. */
    fun navigateBack(delta: Int): Boolean {
        if (pages.size < 2) return false
        repeat(delta.coerceIn(1, pages.size - 1)) { pop() }
        getTopPage()?.onNavigateBack()
        return true
    }

    fun redirectTo(url: String) {
        pop()
        push(url).onRedirectTo(url)
    }

    fun reLaunch(url: String) {
        while (pages.isNotEmpty()) pop()
        // A relaunch offers the way back home in the more menu; the page clears it for the root page.
        appConfig.setShowBackToHomePage(true)
        push(url).onReLaunch(url)
    }

    /** Closes every page above the tab page and shows the tab; opens the tab page if none is open. */
    fun switchTab(url: String) {
        val tabIndex = pages.indexOfFirst { it.hasPageForPath(url) }
        if (tabIndex < 0) {
            while (pages.isNotEmpty()) pop()
            push(url).switchTabPage(url)
            return
        }
        while (pages.size > tabIndex + 1) pop()
        pages[tabIndex].switchTabPage(url)
    }

    fun clear() {
        while (pages.isNotEmpty()) pop()
    }

    companion object {
        private const val TAG = "PageManager"
    }
}
