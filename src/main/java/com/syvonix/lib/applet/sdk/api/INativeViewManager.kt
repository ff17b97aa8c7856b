package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView

/**
 * Native views the host supplies for applet pages: its own types, and the built-in live player,
 * live pusher and camera.
 */
interface INativeViewManager {

    /**
     * Strings on both sides, unlike getRegisterViews, which maps to classes.
     */
    fun getInnerRegisterViews(): Map<String, String>

    fun registerNativeView(type: String, cls: Class<out INativeView>)

    fun unregisterNativeView(type: String)

    /**
     * Null for a type that is not registered.
     */
    fun getRegisterView(type: String): Class<out INativeView>?

    fun getRegisterViews(): Map<String, Class<out INativeView>>

    /**
     * Classes, not instances: the live player, pusher and camera are given as implementing types.
     */
    fun setLivePlayer(cls: Class<out ILivePlayer>)

    fun setLivePusher(cls: Class<out ILivePusher>)

    fun setCamera(cls: Class<out ICamera>)
}
