/*
 * dp/px and px/sp conversions for Context and View; the View versions delegate to their context.
 * Results going to pixels are truncated toward zero, not rounded.
 */
package com.syvonix.lib.applet.extensions

import android.content.Context
import android.view.View

fun Context.dipToPx(dip: Float): Int {
    return (dip * resources.displayMetrics.density).toInt()
}

/**
 * For example, 3 dp at density 2.75 is 8.25, which truncates to 8.
 */
fun Context.dipToPx(dip: Int): Int {
    return (dip * resources.displayMetrics.density).toInt()
}

fun dipToPx(context: Context, dip: Number): Int = context.dipToPx(dip.toFloat())

fun View.dipToPx(dip: Float): Int {
    return context.dipToPx(dip)
}

fun View.dipToPx(dip: Int): Int {
    return context.dipToPx(dip)
}

fun Context.pxToDip(px: Int): Float {
    return px / resources.displayMetrics.density
}

fun View.pxToSp(px: Int): Float {
    return context.pxToSp(px)
}

/**
 * scaledDensity includes the user's font scale, so this px-to-sp result changes with the font size
 * setting.
 */
fun Context.pxToSp(px: Int): Float {
    return px / resources.displayMetrics.scaledDensity
}
