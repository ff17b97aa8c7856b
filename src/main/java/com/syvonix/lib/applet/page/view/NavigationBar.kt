/*
 * Builds every child view in code in init: a left row holding the back button and loading
 * indicator, a capsule frame at the end, and the title centred between them. The back-button and
 * loading flags are kept apart from their views, so the navigationStyle setter and
 * setBackButtonVisible can show or hide those views from the flags. Capsule colours come from
 * capsuleConfig, read on each applyCapsuleStyle, and mButtonStyle picks the light or dark
 * variants. More and close taps go to the listener fields, which are read at click time.
 */
package com.syvonix.lib.applet.page.view

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.extensions.dipToPx
import com.syvonix.lib.applet.main.DomainCrtCache
import com.syvonix.lib.applet.page.view.refresh.LoadingIndicatorView

/**
 * The page's navigation bar: back button, loading indicator and title on the left and centre, and
 * the capsule (more and close buttons) on the right. "default" style shows all of it, "custom"
 * only the capsule (the page draws its own bar), "hide" nothing.
 */
class NavigationBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RelativeLayout(context, attrs) {

    /**
     * Read when the more button is tapped, so it can be set or replaced at any time; null makes
     * the tap do nothing.
     */
    @JvmField
    var moreClickListener: OnClickListener? = null

    @JvmField
    var closeClickListener: OnClickListener? = null

    /** "light" (white buttons) or "dark" (black buttons). */
    var mButtonStyle: String = "dark"
        /**
         * Changed only through setButtonStyle, which also recolours the capsule.
         */
        private set

    /** "default", "custom", "hide", or "" before the first layout. */
    var navigationStyle: String = ""
        set(value) {
            // The initial "" is assigned without this setter, so the views declared below need not
            // exist yet when the property is initialised.
            field = value
            // Only "custom" hides the left side and the title; every other value shows the title
            // and brings back the back button and loading indicator if their flags are set.
            val showLeft = if (value == "custom") GONE else VISIBLE
            titleView.visibility = showLeft
            backButton.visibility = if (showLeft == VISIBLE && backVisible) VISIBLE else GONE
            loadingView.visibility = if (showLeft == VISIBLE && loading) VISIBLE else GONE
        }

    private val backButton = ImageView(context)
    private val loadingView = LoadingIndicatorView(context)
    private val titleView = TextView(context)
    private val buttonContainer = RelativeLayout(context)
    private val moreButton = ImageView(context)
    private val closeButton = ImageView(context)
    private val buttonDivider = View(context)
    private var backVisible = false
    private var loading = false
    /**
     * Starts as opaque black; applyCapsuleStyle sets it to white or black and tints the capsule
     * buttons with it.
     */
    private var iconColor = 0xFF000000.toInt()

    /**
     * Read afresh on each access; with no UI config, a default CapsuleConfig supplies the colours.
     */
    val capsuleConfig: FinAppConfig.UIConfig.CapsuleConfig
        get() = DomainCrtCache.AppletConfigs.getUiConfig()?.capsuleConfig ?: FinAppConfig.UIConfig.CapsuleConfig()

    init {
        val barHeight = dipToPx(44)
        val left = LinearLayout(context).apply {
            id = generateViewId()
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        backButton.setImageDrawable(shape(GradientDrawable.OVAL, dipToPx(12)))
        backButton.scaleType = ImageView.ScaleType.CENTER
        backButton.visibility = GONE
        backButton.setOnClickListener {
            // Outside an Activity context the tap does nothing.
            @Suppress("DEPRECATION")
            (context as? Activity)?.onBackPressed()
        }
        left.addView(backButton, LinearLayout.LayoutParams(barHeight, barHeight))
        loadingView.visibility = GONE
        left.addView(loadingView, LinearLayout.LayoutParams(dipToPx(16), dipToPx(16)).apply {
            leftMargin = dipToPx(8)
        })
        addView(left, LayoutParams(LayoutParams.WRAP_CONTENT, barHeight).apply {
            addRule(ALIGN_PARENT_START)
            addRule(CENTER_VERTICAL)
        })

        buttonContainer.id = generateViewId()
        // Two 43 dp buttons and a 1 dp divider make the capsule 87 dp wide when both buttons show.
        val capsuleButtonWidth = dipToPx(43)
        moreButton.id = generateViewId()
        moreButton.setImageDrawable(shape(GradientDrawable.OVAL, dipToPx(6)))
        moreButton.scaleType = ImageView.ScaleType.CENTER
        moreButton.setOnClickListener { moreClickListener?.onClick(it) }
        buttonContainer.addView(moreButton, LayoutParams(capsuleButtonWidth, LayoutParams.MATCH_PARENT).apply {
            addRule(ALIGN_PARENT_START)
        })
        buttonDivider.id = generateViewId()
        buttonContainer.addView(buttonDivider, LayoutParams(dipToPx(1), dipToPx(18)).apply {
            addRule(END_OF, moreButton.id)
            addRule(CENTER_VERTICAL)
        })
        closeButton.setImageDrawable(shape(GradientDrawable.RING, dipToPx(14)))
        // A ring sweeps by its level: the whole level draws the whole ring.
        closeButton.setImageLevel(10000)
        closeButton.scaleType = ImageView.ScaleType.CENTER
        closeButton.setOnClickListener { closeClickListener?.onClick(it) }
        buttonContainer.addView(closeButton, LayoutParams(capsuleButtonWidth, LayoutParams.MATCH_PARENT).apply {
            addRule(END_OF, buttonDivider.id)
        })
        // The capsule's own parent sits where the capsule does: getMenuButtonBoundingClientRect reads its top.
        val capsule = FrameLayout(context)
        capsule.addView(buttonContainer, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        // The capsule is 32 dp tall with 6 dp margins above and below, 44 dp in all, the same as
        // the height used for the left row and the title.
        addView(capsule, LayoutParams(LayoutParams.WRAP_CONTENT, dipToPx(32)).apply {
            addRule(ALIGN_PARENT_END)
            addRule(CENTER_VERTICAL)
            marginEnd = dipToPx(7)
            topMargin = dipToPx(6)
            bottomMargin = dipToPx(6)
        })

        titleView.textSize = 17f
        titleView.typeface = Typeface.DEFAULT_BOLD
        titleView.setSingleLine()
        titleView.ellipsize = TextUtils.TruncateAt.END
        titleView.gravity = Gravity.CENTER
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, barHeight).apply {
            addRule(CENTER_IN_PARENT)
        })
        // Leaves 100 dp on each side of the screen width, more than the capsule's 94 dp (87 plus
        // the 7 dp end margin); for example, 1080 px at density 3 gives 480 px. The width is taken
        // once here, from the display width.
        titleView.maxWidth = resources.displayMetrics.widthPixels - 2 * dipToPx(100)
        // Colours the capsule once now, since mButtonStyle starts as "dark".
        applyCapsuleStyle()
    }

    private fun shape(kind: Int, size: Int): GradientDrawable = GradientDrawable().apply {
        shape = kind
        if (kind == GradientDrawable.RING) {
            // For a ring of size s, the thickness is s / 5 and the inner radius is s / 3, so the
            // 14 dp ring is 2.8 dp thick around a hole of about 4.7 dp radius.
            thicknessRatio = 5f
            innerRadiusRatio = 3f
            useLevel = false
        }
        // The shapes are white, so the SRC_IN colour filters set elsewhere fully recolour each
        // one.
        setColor(0xFFFFFFFF.toInt())
        setSize(size, size)
    }

    fun getButtonContainer(): RelativeLayout = buttonContainer

    fun setTitle(title: String?) {
        titleView.text = title.orEmpty()
    }

    fun setTitleTextColor(color: Int) {
        titleView.setTextColor(color)
    }

    fun showLoading() {
        loading = true
        // Under "custom" the indicator stays hidden but the flag is kept, so the style setter can
        // show it later.
        if (navigationStyle != "custom") loadingView.visibility = VISIBLE
        loadingView.startLoading()
    }

    fun hideLoading() {
        loading = false
        loadingView.stopLoading()
        loadingView.visibility = GONE
    }

    fun setButtonsVisible(moreVisible: Boolean, closeVisible: Boolean) {
        moreButton.visibility = if (moreVisible) VISIBLE else GONE
        closeButton.visibility = if (closeVisible) VISIBLE else GONE
        // The divider shows only between two visible buttons; with neither button visible, the
        // whole container is hidden.
        buttonDivider.visibility = if (moreVisible && closeVisible) VISIBLE else GONE
        buttonContainer.visibility = if (moreVisible || closeVisible) VISIBLE else GONE
    }

    fun setBackButtonVisible(visible: Boolean) {
        backVisible = visible
        // The flag is stored even under "custom", where the button stays hidden until the style
        // changes.
        backButton.visibility = if (visible && navigationStyle != "custom") VISIBLE else GONE
    }

    /**
     * Shows the back button tinted iconColor; home shows the home shape (a square) instead of the
     * back shape (a dot).
     */
    fun showBackButton(context: Context, iconColor: Int, home: Boolean) {
        val size = context.dipToPx(12)
        // Home draws a 12 dp square and back a 12 dp dot, both sized with the given context.
        backButton.setImageDrawable(shape(if (home) GradientDrawable.RECTANGLE else GradientDrawable.OVAL, size))
        backButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
        setBackButtonVisible(true)
    }

    fun setButtonStyle(style: String) {
        mButtonStyle = style
        applyCapsuleStyle()
    }

    /** Colours the capsule (background, divider, buttons) for the current button style. */
    fun applyCapsuleStyle() {
        val config = capsuleConfig
        val light = mButtonStyle == "light"
        // Any style other than "light" gets the dark colours.
        iconColor = if (light) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
        buttonContainer.background = GradientDrawable().apply {
            // A 16 dp radius on the 32 dp capsule gives fully round ends.
            cornerRadius = dipToPx(16).toFloat()
            setColor(if (light) config.capsuleBgLightColor else config.capsuleBgDarkColor)
        }
        buttonDivider.setBackgroundColor(if (light) config.capsuleDividerLightColor else config.capsuleDividerDarkColor)
        moreButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
        closeButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
    }

    /** Re-reads the capsule config (it may have changed) and redraws the buttons. */
    fun refreshButtons() {
        applyCapsuleStyle()
        buttonContainer.requestLayout()
    }

    /** Back to the state before the first page config: no title, back button or loading. */
    fun reset() {
        setTitle("")
        setBackButtonVisible(false)
        hideLoading()
        // Goes through the setter after both flags were cleared, so the title shows while the back
        // button and indicator stay hidden.
        navigationStyle = ""
    }
}
