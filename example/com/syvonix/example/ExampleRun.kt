package com.syvonix.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.ipc.AppletIpcClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/**
 * Runs the example host app under Robolectric: the app starts, initialises the SDK and opens an
 * applet by its id. No SDK key is licensed here, so the SDK opens its container only to show why
 * the applet cannot start; this prints what the container shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleHostApp::class)
class ExampleRun {

    @Test
    fun openAnAppletById() {
        val app = RuntimeEnvironment.getApplication() as ExampleHostApp
        app.openApplet(app, "example-applet")

        // Robolectric records the started activity instead of launching it, so the container is
        // built by hand from that intent.
        val intent = shadowOf(app).nextStartedActivity
        val container = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup().get()
        // Runs the main-thread work posted in the first 300 ms, so whatever the container posts is
        // on screen before its views are read.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)

        val shown = shownTexts(container.window.decorView).joinToString(" | ")
        println("Opened ${intent.component?.shortClassName} for ${intent.getStringExtra(AppletIpcClient.EXTRA_APP_INFO)}")
        println("Start failed: ${intent.getBooleanExtra(AppletIpcClient.EXTRA_START_FAILED, false)}")
        println("The container shows: $shown")
        assertTrue(shown.contains(app.getString(com.syvonix.lib.applet.R.string.license_invalid)))
    }

    /** The texts of the visible text views on screen. */
    private fun shownTexts(view: View): List<String> = when {
        // A hidden view hides its whole subtree, so it adds no text.
        !view.isShown -> emptyList()
        // Blank texts are dropped and add no entry.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
