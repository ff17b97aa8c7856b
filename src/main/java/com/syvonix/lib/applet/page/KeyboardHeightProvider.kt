/*
 * Listens to global layouts of the activity's decor view and derives a keyboard height on each
 * one. Only changed heights are passed to the observers, together with the current orientation.
 * close stops listening and drops every observer.
 */
package com.syvonix.lib.applet.page

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver

/**
 * Measures the soft keyboard as the part of the window's height that the visible frame no longer
 * covers, and tells its observers each time that height changes.
 */
class KeyboardHeightProvider(private val activity: Activity) : ViewTreeObserver.OnGlobalLayoutListener {

    private val observers = ArrayList<KeyboardHeightListener>()

    private var keyboardHeight = 0

    private var started = false

    fun addObserver(listener: KeyboardHeightListener) {
        observers.add(listener)
    }

    fun start() {
        // Guarded by started, so repeated start or close calls register or remove the listener
        // only once.
        if (started) return
        started = true
        activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    fun close() {
        if (!started) return
        started = false
        activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        observers.clear()
    }

    fun getKeyboardHeight(): Int = keyboardHeight

    override fun onGlobalLayout() {
        val decorView = activity.window.decorView
        val visible = Rect()
        decorView.getWindowVisibleDisplayFrame(visible)
        // For example, a root 2400 px tall whose visible frame ends at 1500 gives 900; anything
        // below 0 counts as 0.
        val height = (decorView.rootView.height - visible.bottom).coerceAtLeast(0)
        if (height == keyboardHeight) return
        keyboardHeight = height
        val orientation = activity.resources.configuration.orientation
        // Iterates a copy, so an observer may close the provider while being told.
        observers.toList().forEach { it.onKeyboardHeightChanged(height, orientation) }
    }
}
