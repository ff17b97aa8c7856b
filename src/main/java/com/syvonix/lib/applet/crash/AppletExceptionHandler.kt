/*
 * Installs a process-wide uncaught-exception handler that reports crashes whose stack passes
 * through this library's packages, then hands every exception on to the handler that was the
 * default before it. The object's initializer captures that earlier handler and registers this
 * object, so install() must be reached once before crashes can be seen. On a crash,
 * reportException filters by stack frames and renders the trace as text. It then records the trace
 * through eventRecorder when no activity is set, or through the current activity's remote call
 * together with the applet's info. setCurrentActivity supplies that activity, which is shared
 * state read at crash time.
 */
package com.syvonix.lib.applet.crash

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.extensions.nullToZero
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer

/**
 * FinApplet global exception handler
 */
object AppletExceptionHandler : Thread.UncaughtExceptionHandler {

    /**
     * This runs before the init block, because property initializers and init blocks execute in
     * declaration order, so it holds the previous default handler and not this object; if the
     * order were swapped, uncaughtException would call itself.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
        FinAppTrace.d("ExceptionHandler", "init")
    }

    /**
     * Captures exactly what printStackTrace prints, including any cause chain, as one String.
     */
    private fun stackTraceToString(e: Throwable): String {
        val stringWriter: Writer = StringWriter()
        val printWriter = PrintWriter(stringWriter)
        e.printStackTrace(printWriter)
        printWriter.close()
        return stringWriter.toString()
    }

    private fun reportException(e: Throwable) {
        FinAppTrace.d("ExceptionHandler", "handleException")
        val stackTraceElements = e.stackTrace
        if (stackTraceElements.isEmpty()) {
            FinAppTrace.d("ExceptionHandler", "handleException stackTraceElements is empty")
            return
        }
        // Only crashes with at least one frame whose class name contains the library's package
        // prefix are reported; others return here unrecorded, but uncaughtException still forwards
        // them.
        val firstAppletElement = stackTraceElements.firstOrNull {
            it.className?.contains("com.syvonix.lib.applet") ?: false
        }
        if (null == firstAppletElement) {
            FinAppTrace.d("ExceptionHandler", "handleException firstAppletElement is null")
            return
        }

        val trace = stackTraceToString(e)
        FinAppTrace.d("ExceptionHandler", "handleException $trace")

        if (currentActivity == null) {
            // No applet info is available without an activity, so the event carries empty strings,
            // a zero sequence and a false gray flag, and only the trace and time are real.
            eventRecorder.recordSandboxCrashEvent(
                "",
                "",
                0,
                false,
                "",
                "",
                "",
                trace,
                System.currentTimeMillis()
            )
        } else {
            // Reading app info and calling the remote API happen on the crashing thread, so the
            // event is handed to the main process before the default handler ends this one.
            SandboxCrashTask(trace).invoke()
        }
    }

    /**
     * Takes a snapshot of the current applet's info and sends it with the trace; invoke() is
     * called directly, so this runs synchronously on the crashing thread.
     */
    private class SandboxCrashTask(
        private val stackTrace: String
    ) : () -> Unit {

        override fun invoke() {
            val finAppInfo = currentActivity?.mFinAppInfo
            val appId = finAppInfo?.appId ?: ""
            val appVersion = finAppInfo?.appVersion ?: ""
            val sequence = nullToZero(finAppInfo?.sequence).toInt()
            val isGrayVersion = finAppInfo?.isGrayVersion == true
            val frameworkVersion = finAppInfo?.frameworkVersion ?: ""
            val groupId = finAppInfo?.groupId
            val apiServer = currentActivity?.finStoreConfig?.apiServer ?: ""
            // If currentActivity is cleared between the check in reportException and this call,
            // the safe call skips it and nothing is recorded.
            currentActivity?.invokeAidlServerApi("recordSandboxCrashEvent") {
                recordSandboxCrashEvent(
                    appId,
                    appVersion,
                    sequence,
                    isGrayVersion,
                    frameworkVersion,
                    groupId,
                    apiServer,
                    stackTrace,
                    System.currentTimeMillis()
                )
            }
        }
    }

    /**
     * The report is sent before forwarding, because the previous handler usually ends the process;
     * when there was no previous handler, the trace is only logged.
     */
    override fun uncaughtException(t: Thread, e: Throwable) {
        reportException(e)
        defaultHandler?.uncaughtException(t, e)
                ?: FinAppTrace.e("ExceptionHandler", stackTraceToString(e))
    }

    // 保持 currentActivity 引用，这个只在小程序沙盒专用
    private var currentActivity: FinAppBaseActivity? = null

    /**
     * The last activity set wins, and crash reports read it at the moment of the crash.
     */
    fun setCurrentActivity(activity: FinAppBaseActivity) {
        currentActivity = activity
    }

    /**
     * Extra calls do nothing more, since the object initializer runs only once.
     */
    fun install() {
        // Referencing the object runs its initializer, which registers the handler
    }
}
