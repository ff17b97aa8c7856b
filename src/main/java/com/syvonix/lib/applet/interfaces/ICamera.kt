package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * A camera the host registers (setCamera) for the page's native "camera" view; CameraNativeView
 * creates it, forwards updates, tasks and destruction to it, and sends its events to the page.
 */
interface ICamera {

    /**
     * Returns the camera's view, or null to leave a blank view in its place.
     */
    fun onCreateCamera(context: Context, cameraParams: CameraParams, params: ShowNativeViewParams, callback: Callback): View?

    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler?

    fun onUpdateCamera(context: Context, cameraParams: CameraParams?, params: ShowNativeViewParams, view: View)

    /**
     * The view passed here is the one onCreateCamera returned for this nativeViewId.
     */
    fun onDestroyCamera(context: Context, nativeViewId: String, view: View)

    /**
     * Events of the camera, sent to the page as camera_error, camera_initdone, camera_scancode
     * and camera_stop.
     */
    interface Callback {
        // Sent to the page as camera_error, with no detail.
        fun onError()

        // params go to the page as the detail of camera_initdone.
        fun onInitDone(params: Map<String, Any>)

        // params go to the page as the detail of camera_scancode.
        fun onScanCode(params: Map<String, Any>)

        fun onStop()
    }

    /**
     * The tasks a page invokes on the camera view; each answers through the callback.
     */
    interface EventHandler {
        /**
         * data is nullable, so a handler must cope with a task sent without parameters.
         */
        fun setCameraZoom(data: Map<String, Any>?, callback: INativeView.ICallback)

        /**
         * Start and stop arrive as separate tasks, so the handler keeps the listening state
         * between the two calls.
         */
        fun cameraFrameListenerStart(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun cameraFrameListenerStop(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun takeCameraPhoto(data: Map<String, Any>?, callback: INativeView.ICallback)

        /**
         * Start and stop arrive as separate tasks, so the handler keeps the recording state
         * between the two calls.
         */
        fun startCameraRecord(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun stopCameraRecord(data: Map<String, Any>?, callback: INativeView.ICallback)
    }
}
