/*
 * Checks that the applet stores write their data to files under finapplet/store that do not
 * contain the applet ids in plain text. It also checks that a newly made store reads the same
 * items back.
 */
package com.syvonix.lib.applet.filestore

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.UsedApplet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EncryptedStoreTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun storedAppletsAreEncryptedOnDiskAndReadBackByANewStore() {
        val applet = FinApplet(id = "applet-1", name = "Weather", version = "1.2.0", numberUsed = 2)
        AppletStore(app).put(applet)
        UsedAppletStore(app).apply { recordApplet(applet); recordApplet(applet.copy(id = "applet-2")) }

        // Each store's file must exist, because readText throws otherwise, and neither file may
        // contain applet-1.
        listOf("applet/applet-1", "usedapplet/data").map { File(app.filesDir, "finapplet/store/$it").readText() }
            .forEach { assertFalse(it, it.contains("applet-1")) }

        assertEquals(applet, AppletStore(app).get("applet-1"))
        assertEquals(
            listOf(UsedApplet("applet-1", 0L, 2), UsedApplet("applet-2", 0L, 2)),
            UsedAppletStore(app).getAll()
        )
    }

    @Test
    fun anItemAppendedToALoadedCachedListIsKeptByTheNextUpsert() {
        val store = UsedAppletStore(app)
        // The upsert loads the list, and the append after it must still be in the list that the
        // second upsert saves, as a new store shows.
        store.upsert(UsedApplet("applet-1", 0L, 1))
        store.append(UsedApplet("applet-2", 0L, 1))
        store.upsert(UsedApplet("applet-3", 0L, 1))
        assertEquals(listOf("applet-1", "applet-2", "applet-3"), UsedAppletStore(app).getAll()!!.map { it.id })
    }
}
