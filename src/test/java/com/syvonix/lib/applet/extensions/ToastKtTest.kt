/*
 * Checks that the toast extension on a Context shows the packaged string of a resource id, read
 * back through Robolectric's latest toast.
 */
package com.syvonix.lib.applet.extensions

import org.robolectric.RuntimeEnvironment
import com.syvonix.lib.applet.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToastKtTest {

    @Test
    fun toastShowsTheStringOfThePackagedResource() {
        RuntimeEnvironment.getApplication().toast(R.string.cancel)
        assertEquals("Cancel", ShadowToast.getTextOfLatestToast())
    }
}
