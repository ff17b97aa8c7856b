/*
 * Holds the classes used to create native views: a type-keyed map filled by registerNativeView,
 * plus single slots for the live-player, live-pusher and camera classes. Registering an existing
 * type replaces its class.
 */
package com.syvonix.lib.applet.api.manager

import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.sdk.api.INativeViewManager

class NativeViewRegistry : INativeViewManager {

    private val nativeViews: MutableMap<String, Class<out INativeView>> = LinkedHashMap()
    private var livePlayerClass: Class<out ILivePlayer>? = null
    private var livePusherClass: Class<out ILivePusher>? = null
    private var cameraClass: Class<out ICamera>? = null

    /**
     * Builds a fresh map from fixed tag names to class names, adding only the slots that have been
     * set, so with none set it is empty.
     */
    override fun getInnerRegisterViews(): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        livePlayerClass?.let {
            map["live-player"] = it.name
        }
        livePusherClass?.let {
            map["live-pusher"] = it.name
        }
        cameraClass?.let {
            map["camera"] = it.name
        }
        return map
    }

    override fun registerNativeView(type: String, cls: Class<out INativeView>) {
        nativeViews[type] = cls
    }

    override fun unregisterNativeView(type: String) {
        nativeViews.remove(type)
    }

    override fun getRegisterView(type: String): Class<out INativeView>? {
        return nativeViews[type]
    }

    override fun getRegisterViews(): Map<String, Class<out INativeView>> {
        // Returns a copy, so callers cannot change the registry through it; the copy does not keep
        // the insertion order of nativeViews.
        return HashMap(nativeViews)
    }

    override fun setLivePlayer(cls: Class<out ILivePlayer>) {
        this.livePlayerClass = cls
    }

    override fun setLivePusher(cls: Class<out ILivePusher>) {
        this.livePusherClass = cls
    }

    override fun setCamera(cls: Class<out ICamera>) {
        this.cameraClass = cls
    }
}
