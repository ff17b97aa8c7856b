/*
 * Reports which page is on top each time the observed view lays out, by comparing the page
 * manager's current top page with the last one it reported. When the two differ, the old page is
 * recorded as hidden and the new one as shown. Each record step first changes the page's
 * visibility on the calling thread. It then queues a server-api call on
 * DomainCrtCache.AppletHolder carrying applet metadata, the page's webViewId and path, and a
 * timestamp. currentPage is the only state, and only onLayoutChange updates it.
 */
package com.syvonix.lib.applet.page

import android.view.View
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.nullToZero
import com.syvonix.lib.applet.ipc.ServerApiService
import com.syvonix.lib.applet.main.DomainCrtCache
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.PageManager

class PageChangeListener(
    private val activity: FinAppHomeActivity,
    private val pageManager: PageManager
) : View.OnLayoutChangeListener {
    /**
     * Last page reported as shown; null until the first non-null top page arrives, so the first
     * transition records a show with no hide.
     */
    private var currentPage: PageInstance? = null

    /**
     * The visibility change is immediate, but the server call runs later inside the queued task,
     * so the timestamp is read when that task runs, not when the layout changed.
     */
    private fun recordPageHide(page: PageInstance) {
        FinAppTrace.d(TAG, "onPageHide pageId : ${page.webViewId} & pagePath : ${page.getPagePath()}")
        page.hideCurrentPage()
        DomainCrtCache.AppletHolder.execute {
            activity.invokeAidlServerApi("recordPageHideEvent") {
                // Any exception while reading app info or making the call is printed and
                // swallowed, so a failed report never escapes the queued task.
                try {
                    val finAppInfo = activity.mFinAppInfo
                    this.recordPageHide(
                        finAppInfo.appId.orEmpty(),
                        finAppInfo.appVersion.orEmpty(),
                        finAppInfo.sequence.nullToZero(),
                        finAppInfo.isGrayVersion,
                        finAppInfo.frameworkVersion.orEmpty(),
                        finAppInfo.groupId,
                        activity.finStoreConfig.apiServer,
                        "${page.webViewId}",
                        page.getPagePath(),
                        System.currentTimeMillis()
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The block yields null; nothing is read back from the server call.
                null
            }
        }
    }

    /**
     * Returns false whenever either side is null, so a missing currentPage never matches. Two
     * pages match only when both path and webViewId are equal: path "pages/index" in webViewId 3
     * and in webViewId 5 counts as a change.
     */
    private fun isSamePage(crtPage: PageInstance?, newPage: PageInstance?): Boolean {
        return if (crtPage == null && newPage == null) {
            false
        } else if (crtPage == null) {
            false
        } else if (newPage == null) {
            false
        } else {
            (crtPage.getPagePath() == newPage.getPagePath()) && (crtPage.webViewId == newPage.webViewId)
        }
    }

    /**
     * Same flow as recordPageHide, but for a page becoming visible.
     */
    private fun recordPageShow(page: PageInstance) {
        FinAppTrace.d(TAG, "onPageShow pageId : ${page.webViewId} & pagePath : ${page.getPagePath()}")
        page.showCurrentPage()
        DomainCrtCache.AppletHolder.execute {
            activity.invokeAidlServerApi("recordPageShowEvent") {
                try {
                    val finAppInfo = activity.mFinAppInfo
                    this.recordPageShow(
                        finAppInfo.appId.orEmpty(),
                        finAppInfo.appVersion.orEmpty(),
                        finAppInfo.sequence.nullToZero(),
                        finAppInfo.isGrayVersion,
                        finAppInfo.frameworkVersion.orEmpty(),
                        finAppInfo.groupId,
                        activity.finStoreConfig.apiServer,
                        "${page.webViewId}",
                        page.getPagePath(),
                        System.currentTimeMillis()
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Called on every layout pass of the view, most of which leave the top page unchanged; the
     * bounds arguments are ignored.
     */
    override fun onLayoutChange(
        v: View?, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        val topPage = pageManager.getTopPage()
        // A null top page leaves currentPage untouched, so the next non-null page is compared
        // against the page last shown.
        if (topPage == null) {
            FinAppTrace.d(TAG, "onLayoutChange topPage null")
            return
        }
        FinAppTrace.d(TAG, "onLayoutChange topPage pageId : ${topPage.webViewId} & pagePath : ${topPage.getPagePath()}")

        if (isSamePage(currentPage, topPage)) {
            FinAppTrace.d(TAG, "onLayoutChange isSamePage")
            return
        }
        // Hide is recorded before currentPage is replaced, so the old page is hidden before
        // the new page is shown. Skipped on the first page.
        currentPage?.apply { recordPageHide(this) }
        // Updated before the show is recorded, so the comparison on any later layout pass already
        // sees the new page.
        currentPage = topPage
        recordPageShow(topPage)
    }

    companion object {
        private const val TAG = "OnPageChangeListener"
    }

}
