/*
 * Keeps a stack of camera controllers and hands out one dynamic proxy that forwards each call to
 * the controller on top. Opening a different camera id pauses the top and pushes a new wrapper.
 * Closing through the proxy pops the top and resumes the one beneath. Listener lists are kept per
 * camera id and hear when a camera is covered, uncovered or released.
 */
package com.syvonix.lib.applet.media

import android.content.Context
import com.syvonix.lib.applet.client.FinAppTrace
import androidx.collection.SparseArrayCompat
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.LinkedList

object CameraManager {
    private val TAG = CameraManager::class.java.simpleName

    /**
     * The top of the stack is index 0: push inserts there, and peek and pop read it, so the last
     * camera opened is the one in use.
     */
    internal class CameraStack {
        private val cameras = LinkedList<CameraController>()
        /**
         * 添加栈
         */
        fun push(camera: CameraController) = cameras.add(0, camera)

        fun isEmpty() = cameras.isEmpty()

        fun peek() = if (cameras.isEmpty()) null else cameras.first

        /**
         * 出栈
         */
        fun pop() = if (cameras.isEmpty()) null else cameras.removeAt(0)
    }

    private val cameraStack = CameraStack()

    interface CameraCallback {
        fun onCameraReleased(cameraId: Int)
        fun onCameraOpened(cameraId: Int)
        fun onCameraClosed(cameraId: Int)
    }

    private val callbacks = SparseArrayCompat<LinkedList<CameraCallback>>()

    private fun getOrCreateCallbacks(id: Int) = callbacks.get(id) ?: LinkedList<CameraCallback>().apply {
        callbacks.put(id, this)
    }

    /**
     * Iterates over a copy, so a listener may add or remove listeners during its callback without
     * disturbing the loop.
     */
    private fun forEachCallback(cameraId: Int, block: (callback: CameraCallback) -> Unit) =
        ArrayList(getOrCreateCallbacks(cameraId)).forEach(block)

    /**
     * Always returns proxyCamera, never the wrapper. The same id as the top pushes nothing. A
     * different id calls pauseCamera on the current top, pushes the new wrapper above it, then
     * reports the old id closed.
     */
    fun openCamera(cameraId: Int, context: Context): CameraController {
        // Example: opening id 0 and then id 1 leaves the stack as [1, 0] with 0 paused. Opening 1
        // again changes nothing.
        if (cameraStack.isEmpty()) {
            cameraStack.push(CameraWrapper(cameraId, context))
        } else {
            // 暂停 peek camera
            cameraStack.peek()!!.let {
                // 判断摄像头类型
                if (it.cameraId != cameraId) {
                    it.pauseCamera()
                    // 暂停的摄像头入栈，只有出栈时才调用resume复原摄像头
                    cameraStack.push(CameraWrapper(cameraId, context))
                    forEachCallback(it.cameraId) { callback -> callback.onCameraClosed(it.cameraId) }
                }
            }
        }
        return proxyCamera
    }

    /**
     * Built once. Every method other than close, including toString, equals and hashCode, goes to
     * the top camera, and throws IllegalStateException while the stack is empty.
     */
    val proxyCamera: CameraController = createCameraProxy()

    fun addCallback(cameraId: Int, callback: CameraCallback) {
        // Duplicates, judged by equals, are skipped by returning from addCallback inside apply.
        getOrCreateCallbacks(cameraId)
            .apply { if (contains(callback)) return }
            .add(callback)
    }

    /**
     * Runs the block against the proxy, so it needs an opened camera just as direct proxy calls
     * do.
     */
    fun withCamera(block: CameraController.() -> Unit) = proxyCamera.block()

    fun hasOpenCamera() = !cameraStack.isEmpty()

    /**
     * Acts only when the top camera has this id and is opened, previewing or recording. It then
     * pops that camera, reports it released and clears its callbacks; otherwise it returns false.
     */
    fun closeCamera(cameraId: Int): Boolean {
        cameraStack.peek()?.let {
            if (it.cameraId == cameraId) {
                if (it.isOpened()) {
                    // close is called on the wrapper itself, not on the proxy, so the camera
                    // beneath is not resumed here and no onCameraOpened is sent.
                    it.close()
                    if (cameraStack.isEmpty().not()) cameraStack.pop()
                    forEachCallback(cameraId) { callback -> callback.onCameraReleased(cameraId) }
                    getOrCreateCallbacks(cameraId).clear()
                    return true
                }
            }
        }
        return false
    }

    private class CameraProxyHandler : InvocationHandler {

        companion object {
            val instance = CameraProxyHandler()
        }

        @Throws(IllegalAccessException::class, InvocationTargetException::class)
        override fun invoke(proxy: Any, method: Method, args: Array<Any>?): Any? {
            FinAppTrace.d(TAG, "onProxy method(${method.name})")
            // Matched by method name only. The popped camera's listener list is emptied and
            // dropped from the map before the next camera resumes.
            if (method.name == "close") {
                cameraStack.pop()?.let {
                    it.close()
                    getOrCreateCallbacks(it.cameraId).clear()
                    callbacks.remove(it.cameraId)
                }

                // The camera beneath, if any, is resumed and its listeners are told it opened.
                // With an empty stack nothing happens and null is returned.
                return cameraStack.peek()?.let {
                    it.resumeCamera()
                    forEachCallback(it.cameraId) { callback -> callback.onCameraOpened(it.cameraId) }
                }
            } else {
                cameraStack.peek()?.run {
                    // args is null for methods with no parameters, so that call is made without a
                    // spread.
                    return if (args.isNullOrEmpty()) {
                        method.invoke(this)
                    } else {
                        method.invoke(this, *args)
                    }
                }
                throw IllegalStateException("You must obtain a camera before use it.")
            }
        }

    }

    private fun createCameraProxy(): CameraController {
        return Proxy.newProxyInstance(
            CameraController::class.java.classLoader,
            arrayOf<Class<*>>(CameraController::class.java),
            CameraProxyHandler.instance
        ) as CameraController
    }
}
