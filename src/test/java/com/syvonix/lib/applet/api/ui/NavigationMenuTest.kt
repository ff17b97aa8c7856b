/*
 * Robolectric tests of the container's page chrome: the capsule and its more menu, the share
 * entries, the navigation bar, the tab bar and pull-down refresh. Each test builds a container
 * from a generated app.json with one page plus optional window, tabBar and page sections. views
 * flattens the view tree depth-first; find, tap and shownTexts search that list by type or text,
 * so checks go through what the screen holds. Tests act through API calls or clicks. They then
 * check views, errMsg answers, activity state or the last script evaluated in the service WebView.
 */
package com.syvonix.lib.applet.api.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.lib.applet.api.ApiTestContainer
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.TabBar
import com.syvonix.lib.applet.page.view.moremenu.MoreMenu
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The container's chrome as the applet drives it: capsule and more menu, share menu, navigation bar, tab bar, pull-down refresh. */
@RunWith(RobolectricTestRunner::class)
class NavigationMenuTest {

    /**
     * Each section defaults to {}, and pages/index is the only page, so navigating anywhere else
     * reaches a page the package lacks.
     */
    private fun container(window: String = "{}", tabBar: String = "{}", page: String = "{}") = ApiTestContainer(
        RuntimeEnvironment.getApplication(), appJson = """{"pages":["pages/index"],"window":$window,"tabBar":$tabBar,"page":$page}"""
    )

    /**
     * Pre-order list: the view itself first, then each child's subtree in child order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Returns the first view of type T under the decor view; throws if there is none.
     */
    private inline fun <reified T : View> ApiTestContainer.find(): T = views(activity.window.decorView).filterIsInstance<T>().first()

    /**
     * Clicks the first TextView whose text equals text exactly; throws if no such view exists.
     */
    private fun View.tap(text: String) = views(this).first { it is TextView && it.text == text }.performClick()

    /**
     * isShown also needs every ancestor visible, so rows in a hidden menu or bar are left out.
     */
    private fun shownTexts(v: View) = views(v).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    @Test
    fun capsuleMenuItemsActShareMenuAddsForwardAndCloseFinishes() {
        val c = container()
        val page = c.activity.currentPage!!
        // The page is told its DOM has loaded before the capsule is checked.
        page.currentPageCore!!.pageWebView.jsHandler.publish("custom_event_DOMContentLoaded", "{}", "[]")
        // Child 0 of the button container is the more button; child 2, clicked at the end, is the
        // close button.
        val more = page.buttonContainer.getChildAt(0)
        assertTrue(more.isShown)
        // Waits for layout to finish so the bounding rect reflects real positions.
        c.waitFor { !more.isLayoutRequested }
        val rect = c.call("getMenuButtonBoundingClientRect").getJSONObject("vertical")
        // The capsule measures 87 by 32 in dp.
        assertEquals("87x32", "${rect.getInt("width")}x${rect.getInt("height")}")
        val onScreen = IntArray(2).also { page.buttonContainer.getLocationOnScreen(it) }
        // top is the container's screen y in px divided by density and truncated; at density 2, a
        // y of 50 px gives 25.
        assertEquals((onScreen[1] / c.activity.resources.displayMetrics.density).toInt(), rect.getInt("top"))
        val clicked = mutableListOf<String>()
        val host = FinAppClient.appletHandler
        // Delegation keeps every other handler call and only adds one registered item and a record
        // of clicks. FinAppClient.appletHandler is shared state, so the finally block puts the
        // original back.
        FinAppClient.appletHandler = object : IAppletHandler by host {
            override fun getRegisteredMoreMenuItems(appId: String) = listOf(MoreMenuItem("r1", "Report"))
            override fun onRegisteredMoreMenuItemClicked(
                appId: String, path: String, menuItemId: String, appInfo: String?, icon: Bitmap?, callback: IAppletHandler.IAppletCallback
            ) { clicked += "$appId $menuItemId" }
        }
        try {
            more.performClick()
            val menu = c.find<MoreMenu>()
            assertEquals(listOf("Report", "Cancel"), shownTexts(menu))
            menu.tap("Report")
            // The click reports the container's appId together with the item id r1.
            assertEquals(listOf("apis r1"), clicked)
        } finally {
            FinAppClient.appletHandler = host
        }
        // The same MoreMenu view is reused on every later open, so one lookup serves the rest of
        // the test.
        val menu = c.find<MoreMenu>()

        // Adding shareAppMessage puts a Forward row ahead of Cancel.
        assertEquals("showShareMenu:ok", c.call("showShareMenu", """{"menus":["shareAppMessage"]}""").getString("errMsg"))
        more.performClick()
        assertEquals(listOf("Forward", "Cancel"), shownTexts(menu))
        menu.tap("Forward")
        val service = c.activity.serviceView.getChildAt(0) as WebView
        // Forward sends onShareAppMessage to the service with from set to menu.
        c.waitFor { shadowOf(service).lastEvaluatedJavascript.orEmpty().contains("subscribeHandler('onShareAppMessage',{\"from\":\"menu\"") }

        assertEquals("hideShareMenu:ok", c.call("hideShareMenu").getString("errMsg"))
        more.performClick()
        // With the share menu hidden and no registered items left, only Cancel remains.
        assertEquals(listOf("Cancel"), shownTexts(menu))
        page.buttonContainer.getChildAt(2).performClick()
        // The close button finishes the activity.
        assertTrue(c.activity.isFinishing)
    }

    @Test
    fun pushedPageShowsABackButtonThatPopsItUnlessItsWindowDisablesIt() {
        // Only pages/fixed turns off the back button, through its own window section.
        val c = container(page = """{"pages/fixed":{"window":{"disableNavigationBack":true}}}""")
        // The back button is the first ImageView inside the page's only NavigationBar.
        fun backButton() = views(c.activity.currentPage!!).filterIsInstance<NavigationBar>().single()
            .let { views(it).filterIsInstance<ImageView>().first() }
        // The first page has nothing to go back to, so its back button is hidden.
        assertFalse(backButton().isShown)
        c.call("navigateTo", """{"url":"/pages/index?x=1"}""")
        assertTrue(backButton().isShown)
        backButton().performClick()
        // Clicking back pops the pushed page, leaving one page in the stack.
        c.waitFor { c.activity.pageManager!!.getPageCount() == 1 }
        c.call("navigateTo", """{"url":"/pages/fixed"}""")
        assertFalse(backButton().isShown)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun closeButtonDrawsItsRing() {
        // The close button is child 2 of the button container.
        val c = container()
        val close = c.activity.currentPage!!.buttonContainer.getChildAt(2)
        c.waitFor { close.width > 0 }
        val shot = Bitmap.createBitmap(close.width, close.height, Bitmap.Config.ARGB_8888)
        close.draw(Canvas(shot))
        // Reads every pixel: at least one must be black (the ring) while the centre stays fully
        // transparent (0), so a ring is drawn rather than a filled disc.
        val drawn = (0 until shot.width).flatMap { x -> (0 until shot.height).map { y -> shot.getPixel(x, y) } }
        assertTrue(drawn.any { it == Color.BLACK })
        assertEquals(0, shot.getPixel(shot.width / 2, shot.height / 2))
    }

    @Test
    fun aPageThePackageLacksShowsTheErrorPage() {
        val c = container()
        // pages/missing is not in the package, so the page loads the error asset instead.
        c.call("navigateTo", """{"url":"/pages/missing"}""")
        val web = c.activity.currentPage!!.currentPageCore!!.htmlWebLayout.webView
        assertEquals("file:///android_asset/web/illegal_domain.html?type=2", shadowOf(web).lastLoadedUrl)
        // The asset must exist and refer to type, the query parameter it is loaded with.
        assertTrue(c.activity.assets.open("web/illegal_domain.html").reader().readText().contains("type"))
    }

    @Test
    fun navigationBarTitleColorAndLoadingFollowTheApis() {
        val c = container()
        val bar = c.find<NavigationBar>()
        assertEquals("setNavigationBarTitle:ok", c.call("setNavigationBarTitle", """{"title":"Hello"}""").getString("errMsg"))
        assertTrue(shownTexts(bar).contains("Hello"))
        // The same API works when called from the page's web content, not only from the service.
        c.callFromWeb("setNavigationBarTitle", """{"title":"From web"}""")
        assertTrue(shownTexts(bar).contains("From web"))
        c.call("setNavigationBarColor", """{"frontColor":"#ffffff","backgroundColor":"#ff0000"}""")
        assertEquals(0xFFFF0000.toInt(), (bar.background as ColorDrawable).color)
        // The background colour is also applied to the status bar.
        assertEquals(0xFFFF0000.toInt(), c.activity.window.statusBarColor)
        c.call("setNavigationBarColor", """{"frontColor":"#000000","backgroundColor":"#00ff00","animation":{"duration":50}}""")
        // With an animation the colour changes over time, so the final green is awaited rather
        // than checked at once.
        c.waitFor { (bar.background as ColorDrawable).color == 0xFF00FF00.toInt() }
        // The loading view is matched by its simple class name.
        val loading = views(bar).first { it.javaClass.simpleName == "LoadingIndicatorView" }
        assertEquals("showNavigationBarLoading:ok", c.call("showNavigationBarLoading").getString("errMsg"))
        assertEquals(View.VISIBLE, loading.visibility)
        c.call("hideNavigationBarLoading")
        assertEquals(View.GONE, loading.visibility)
    }

    @Test
    fun tabBarShowsBadgesAndHides() {
        val c = container(tabBar = """{"list":[{"pagePath":"pages/index","text":"Home"}]}""")
        val tabBar = c.find<TabBar>()
        // Index 0 is the only tab, Home.
        assertEquals("setTabBarBadge:ok", c.call("setTabBarBadge", """{"index":0,"text":"3"}""").getString("errMsg"))
        assertTrue(shownTexts(tabBar).contains("3"))
        c.call("removeTabBarBadge", """{"index":0}""")
        assertFalse(shownTexts(tabBar).contains("3"))
        // send and waitFor are used because hiding and showing may finish after the call returns.
        c.send("hideTabBar", "{}")
        c.waitFor { tabBar.visibility == View.GONE }
        c.send("showTabBar", "{}")
        c.waitFor { tabBar.visibility == View.VISIBLE }
    }

    @Test
    fun customTabBarRejectsTheTabBarApis() {
        val c = container(tabBar = """{"custom":true,"list":[{"pagePath":"pages/index","text":"Home"}]}""")
        // With custom set, the badge call answers this message instead of setTabBarBadge:ok.
        assertEquals("custom TabBar", c.call("setTabBarBadge", """{"index":0,"text":"3"}""").getString("errMsg"))
    }

    @Test
    fun pullDownRefreshStartsStopsAndPageScrolls() {
        val c = container(window = """{"enablePullDownRefresh":true}""")
        val page = c.activity.currentPage!!.currentPageCore!!
        assertEquals("startPullDownRefresh:ok", c.call("startPullDownRefresh").getString("errMsg"))
        // Refreshing starts after the answer, so it is awaited.
        c.waitFor { page.isRefreshing() }
        val service = c.activity.serviceView.getChildAt(0) as WebView
        // Starting the refresh also notifies the service with onPullDownRefresh.
        c.waitFor { shadowOf(service).lastEvaluatedJavascript.orEmpty().contains("'onPullDownRefresh'") }
        assertEquals("stopPullDownRefresh:ok", c.call("stopPullDownRefresh").getString("errMsg"))
        assertFalse(page.isRefreshing())

        assertEquals("pageScrollTo:ok", c.call("pageScrollTo", """{"scrollTop":50,"duration":0}""").getString("errMsg"))
        val density = c.activity.resources.displayMetrics.density
        // scrollTop is in dp: 50 becomes (50 * density) px of scrollY, e.g. 150 at density 3.
        c.waitFor { page.pageWebView.scrollY == (50 * density).toInt() }
    }
}
