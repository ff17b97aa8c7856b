/*
 * Hosts a camera as a native view. The camera implementation is looked up by class name from the
 * host activity, created reflectively, and asked to build its view and an event handler. Camera
 * callbacks go out through CameraCallbackAdapter, page tasks are routed by event name to the
 * handler, and update and destroy calls go straight to the camera. When no camera class is
 * registered, every later call does nothing.
 */
package com.syvonix.lib.applet.page.camera

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

class CameraNativeView : INativeView {
    private var camera: ICamera? = null
    private var eventHandler: ICamera.EventHandler? = null
    override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View {
        (context as FinAppHomeActivity).innerRegisterNativeViews?.get("camera")?.let {
            // The named class needs a public no-argument constructor, and the cast fails if it
            // does not implement ICamera.
            camera = Class.forName(it).newInstance() as ICamera
        }
        camera?.let {
            // Round-trips the raw params map through JSON so it can be bound onto CameraParams.
            val cameraParams = gSon.fromJson(gSon.toJson(params.params), CameraParams::class.java)
            val created = it.onCreateCamera(context,cameraParams, params, CameraCallbackAdapter(eventChannel))
            if (created != null) {
                eventHandler = camera?.onCreateEventHandler(context, params.nativeViewId, created)
                return created
            }
        }

        // Fallback when there is no camera or the camera returned null: an empty placeholder view
        // is returned, and a present camera still gets an event handler bound to it.
        val view = View(context)
        eventHandler = camera?.onCreateEventHandler(context, params.nativeViewId, view)
        return view
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        camera?.onDestroyCamera(context, nativeViewId, view)
    }

    override fun onInvokeNativeViewTask(context: Context, invokeNativeViewTaskParams: InvokeNativeViewTaskParams, nativeView: View, callback: INativeView.ICallback) {
        // Unknown event names are ignored, and their callback is never invoked.
        when (invokeNativeViewTaskParams.eventName) {
            "setCameraZoom" -> eventHandler?.setCameraZoom(invokeNativeViewTaskParams.data, callback)
            "cameraFrameListenerStart" -> eventHandler?.cameraFrameListenerStart(invokeNativeViewTaskParams.data, callback)
            "takeCameraPhoto" -> eventHandler?.takeCameraPhoto(invokeNativeViewTaskParams.data, callback)
            "startCameraRecord" -> eventHandler?.startCameraRecord(invokeNativeViewTaskParams.data, callback)
            "cameraFrameListenerStop" -> eventHandler?.cameraFrameListenerStop(invokeNativeViewTaskParams.data, callback)
            "stopCameraRecord" -> eventHandler?.stopCameraRecord(invokeNativeViewTaskParams.data, callback)
        }
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        // A null or empty params map passes null as the camera params, so the camera only gets the
        // raw ShowNativeViewParams.
        camera?.onUpdateCamera(context,
            params.params?.takeIf { it.isNotEmpty() }?.let {  gSon.fromJson(gSon.toJson(params.params), CameraParams::class.java) }, params, view)
    }

}
