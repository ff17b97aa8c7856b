/*
 * Contract between RefreshLayout and its top header: getters for size, drag limit and delays, plus
 * callbacks for prepare, scroll, refresh, completion and reset that the header uses to update its
 * display.
 */
package com.syvonix.lib.applet.page.view.refresh

/**
 * 顶部刷新 layout接口
 */
internal interface RefreshHeader {
    /**
     * @return 返回刷新header的高度
     */
    fun getHeaderHeight(): Int

    /**
     * @return 最大拖动高度
     */
    fun getMaxDragHeight(): Int

    /**
     * @return 刷新开始的时间延迟
     */
    fun getStartDelay(): Long

    /**
     * @return 刷新结束的时间延迟
     */
    fun getFinishDelay(): Long

    fun onPrepare(refreshLayout: RefreshLayout)

    fun onScroll(refreshLayout: RefreshLayout, offset: Int, percent: Float, isDragging: Boolean)

    fun onRefresh(refreshLayout: RefreshLayout)

    fun onComplete(refreshLayout: RefreshLayout, success: Boolean)

    fun onReset(refreshLayout: RefreshLayout)

}
