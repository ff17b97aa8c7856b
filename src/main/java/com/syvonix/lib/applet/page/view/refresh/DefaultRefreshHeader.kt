/*
 * A white header view for a pull-to-refresh layout, showing a loading indicator with a text label
 * centered in it. The RefreshHeader callbacks drive it. onPrepare and onReset set the pull text.
 * onScroll switches between pull and release text while the user drags. onRefresh starts the
 * indicator and shows the refreshing text, and onComplete stops the indicator. The pulled flag is
 * the only state carried between scroll calls. The header and drag heights come from the view's
 * laid-out height, so both are 0 before the first layout pass.
 */
package com.syvonix.lib.applet.page.view.refresh

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import android.widget.TextView
import com.syvonix.lib.applet.AppletColors
import com.syvonix.lib.applet.AppletIds
import com.syvonix.lib.applet.StringRes
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.dipToPx
import com.syvonix.lib.applet.extensions.pxToSp

/**
 * 刷新header
 */
internal class DefaultRefreshHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle), RefreshHeader {

    /**
     * Runs from onRefresh until onComplete stops it.
     */
    private val indicator: LoadingIndicatorView
    val textView: TextView
    /**
     * Only onScroll changes this; onPrepare, onReset and onComplete leave it as it is.
     */
    private var pulled = false

    init {
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))

        val container = FrameLayout(context)

        // The content is wrapped and centered, so any extra header height is split evenly above
        // and below it.
        addView(container, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        (container.layoutParams as LayoutParams).gravity = Gravity.CENTER

        val relativeLayout = RelativeLayout(context)

        container.addView(relativeLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        (relativeLayout.layoutParams as LayoutParams).apply {
            // These 32dp and 40dp margins add to the content's measured height, which is space
            // above and below the indicator row.
            topMargin = dipToPx(32)
            bottomMargin = dipToPx(40)
        }

        indicator = LoadingIndicatorView(context).apply {
            // The id is required because the label's END_OF rule below refers to the indicator by
            // it.
            id = AppletIds.refreshIndicator
        }

        relativeLayout.addView(indicator, RelativeLayout.LayoutParams(dipToPx(20), dipToPx(20)).apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
        })

        textView = TextView(context).apply {
            textSize = this@DefaultRefreshHeader.pxToSp(36)
            setText(StringRes.pullToRefresh)
            setTextColor(ContextCompat.getColor(context, AppletColors.default_footer_bar_text_color))
        }

        relativeLayout.addView(textView, RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
            // END_OF puts the label after the indicator in the layout direction, and the 7dp
            // margin keeps a gap between them.
            addRule(RelativeLayout.END_OF, indicator.id)
            leftMargin = dipToPx(7)
        })
    }

    override fun getHeaderHeight(): Int = height

    /**
     * The drag limit is four header heights, so a 100 px header allows 400 px of drag.
     */
    override fun getMaxDragHeight(): Int = height * 4

    override fun onPrepare(refreshLayout: RefreshLayout) {
        FinAppTrace.d("DefaultHeader", "onPrepare")
        textView.setText(StringRes.pullToRefresh)
    }

    override fun onScroll(refreshLayout: RefreshLayout, offset: Int, percent: Float, isDragging: Boolean) {
        FinAppTrace.d("DefaultHeader", "onScroll $offset $percent $isDragging $pulled")
        // The label only changes while dragging. pulled makes it switch once per crossing of
        // percent 1 rather than on every scroll step.
        if (isDragging) {
            if (percent >= 1f && !pulled) {
                pulled = true
                textView.setText(StringRes.releaseToRefresh)
            } else if (percent < 1f && pulled) {
                pulled = false
                textView.setText(StringRes.pullToRefresh)
            }
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        FinAppTrace.d("DefaultHeader", "onRefresh")
        indicator.startLoading()
        textView.setText(StringRes.refreshing)
    }

    override fun onComplete(refreshLayout: RefreshLayout, success: Boolean) {
        FinAppTrace.d("DefaultHeader", "onComplete")
        // Only the indicator stops here; the label keeps the refreshing text until onReset or
        // onPrepare sets it again.
        indicator.stopLoading()
    }

    override fun onReset(refreshLayout: RefreshLayout) {
        FinAppTrace.d("DefaultHeader", "onReset")
        textView.setText(StringRes.pullToRefresh)
    }

    /**
     * Both delays are zero, so this header asks for no wait before the refresh starts or after it
     * ends.
     */
    override fun getStartDelay(): Long = 0

    override fun getFinishDelay(): Long = 0

}
