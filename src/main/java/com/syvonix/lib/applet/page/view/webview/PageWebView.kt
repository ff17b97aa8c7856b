package com.syvonix.lib.applet.page.view.webview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.page.PageWebViewBridge
import com.syvonix.lib.applet.utils.FileUtil
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * A page's web view. Its viewId names the page to the service ("webviewId"); the page's JS calls
 * reach [pageWebViewBridge], which tracks the page's readiness (viewReady, DOMContentLoaded).
 */
class PageWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FinWebView(context, attrs) {

    /** Told whether a swipe-back may start: only while the page is not scrolled sideways. */
    interface PageWebViewListener {
        fun setEnableGesture(enableGesture: Boolean)
    }

    /** Sees every touch before, during and after the web view handles it. */
    interface PassivityTouchListener {
        fun beforeTouchEvent(ev: MotionEvent?)
        fun onTouchEvent(ev: MotionEvent?)
        fun afterTouchEvent(ev: MotionEvent?)
    }

    val viewId: Int = nextViewId.incrementAndGet()

    val pageWebViewBridge = PageWebViewBridge(this)

    private var swipeListener: PageWebViewListener? = null

    private var passivityTouchListener: PassivityTouchListener? = null

    init {
        jsHandler = pageWebViewBridge
    }

    fun isViewReady(): Boolean = pageWebViewBridge.viewReady

    fun isPageReady(): Boolean = pageWebViewBridge.domContentLoaded

    fun isLoadSuccess(): Boolean = pageWebViewBridge.domContentLoaded

    fun setSwipeListener(listener: PageWebViewListener?) {
        swipeListener = listener
    }

    fun setOnPassivityTouchListener(listener: PassivityTouchListener?) {
        passivityTouchListener = listener
    }

    /** Loads the framework's page frame, into which pages get their html injected (subpackages). */
    fun loadPageFrame(appConfig: AppConfig) {
        loadUrl(FileUtil.getFileUrl(File(appConfig.getMiniAppSourcePath(context), "page-frame.html")))
    }

    /** The height of the page's content, which the page's covers follow. */
    public override fun computeVerticalScrollRange(): Int = super.computeVerticalScrollRange()

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        swipeListener?.setEnableGesture(l == 0)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        passivityTouchListener?.beforeTouchEvent(ev)
        val handled = super.dispatchTouchEvent(ev)
        passivityTouchListener?.afterTouchEvent(ev)
        return handled
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        passivityTouchListener?.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    companion object {
        private val nextViewId = AtomicInteger()
    }
}
