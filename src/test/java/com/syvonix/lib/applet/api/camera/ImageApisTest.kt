package com.syvonix.lib.applet.api.camera

import android.Manifest
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.app.AlertDialog
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.api.ApiTestContainer
import com.syvonix.lib.applet.extensions.compressImageToTargetSize
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Image APIs on a picture the applet wrote to its user folder, called by name as the service's JS does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageApisTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a fresh instance for each test, so each test gets its own container, activity
     * and user folder.
     */
    private val c = ApiTestContainer(app)

    init {
        // Registers jpg and png so extension lookups find image/jpeg and image/png under
        // Robolectric's shadow, which the data-URL and album checks compare against.
        shadowOf(MimeTypeMap.getSingleton()).apply {
            addExtensionMimeTypeMapping("jpg", "image/jpeg")
            addExtensionMimeTypeMapping("png", "image/png")
        }
    }

    /**
     * Writes at quality 100 and a fixed size of 40x20, so later checks can expect a smaller file
     * and an unchanged width of 40.
     */
    private fun writeImage(name: String, format: Bitmap.CompressFormat): File {
        val file = File(c.activity.mAppConfig.getUserDataFileAbsolutePath(c.activity, "finfile://usr/$name"))
        // A fresh container's user folder may not exist yet, so its directories are made before
        // the stream opens.
        file.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(format, 100, it) }
        return file
    }

    @Test
    fun compressImageWritesASmallerCopyToTheTempFolder() {
        val src = writeImage("a.jpg", Bitmap.CompressFormat.JPEG)
        val got = c.call("compressImage", """{"src":"finfile://usr/a.jpg","quality":10}""")
        // If the answer has no tempFilePath, the whole answer is used as the path; that file does
        // not exist, so the length check below fails with the answer as its message.
        val path = got.optString("tempFilePath", got.toString())
        val out = File(c.activity.mAppConfig.getFinFileAbsolutePath(c.activity, path))
        // The copy must be non-empty and strictly smaller than the quality-100 source.
        assertTrue(got.toString(), out.length() in 1 until src.length())
        // Compression lowers quality only: the decoded copy keeps the source's width of 40.
        assertEquals(40, BitmapFactory.decodeFile(out.path).width)
        // A path with no file behind it answers the bare fail message, whether the extension is an
        // image type (none.jpg) or not (a.txt).
        assertEquals("compressImage:fail", c.call("compressImage", """{"src":"finfile://usr/a.txt"}""").getString("errMsg"))
        assertEquals("compressImage:fail", c.call("compressImage", """{"src":"finfile://usr/none.jpg"}""").getString("errMsg"))
    }

    @Test
    fun compressImageWithoutQualityKeepsTheDefaultQuality() {
        writeImage("q.jpg", Bitmap.CompressFormat.JPEG)
        // Compresses q.jpg with the given extra JSON fields and returns the bytes of the temp file
        // it wrote.
        fun compressed(params: String) = File(c.activity.mAppConfig.getFinFileAbsolutePath(c.activity,
            c.call("compressImage", """{"src":"finfile://usr/q.jpg"$params}""").getString("tempFilePath"))).readBytes().toList()
        // Identical bytes show that leaving quality out compresses the same way as quality 80.
        assertEquals(compressed(",\"quality\":80"), compressed(""))
    }

    @Test
    fun chooseImageAnswersCancelWhenTheSheetIsCancelledOrClosed() {
        // send does not wait for the answer; the answer is collected later with result once the
        // sheet has been used.
        val tapped = c.send("chooseImage", """{"sourceType":["album","camera"]}""")
        c.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val rows = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // Tapping the sheet's last row must answer chooseImage:cancel.
        rows.getChildAt(rows.childCount - 1).performClick()
        assertEquals("chooseImage:cancel", c.result(tapped).getString("errMsg"))

        val closed = c.send("chooseImage", """{"sourceType":["album"]}""")
        c.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Cancelling the dialog without tapping any row must give the same cancel answer.
        ShadowDialog.getLatestDialog().cancel()
        assertEquals("chooseImage:cancel", c.result(closed).getString("errMsg"))
    }

    @Test
    fun compressingASmallImageToATargetSizeEnds() {
        // A fixed seed keeps the noise, and so the file size, the same on every run; opaque random
        // pixels leave PNG little to compress.
        val random = java.util.Random(1)
        val src = File(app.cacheDir, "noise.png")
        val pixels = IntArray(48 * 48) { random.nextInt() or 0xFF000000.toInt() }
        src.outputStream().use { Bitmap.createBitmap(pixels, 48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val out = File(app.cacheDir, "small.png")
        // The compression runs on its own daemon thread, so a loop that never ends fails the test
        // after 30 seconds instead of hanging the run.
        val worker = Thread { compressImageToTargetSize(src.path, out.path, Bitmap.CompressFormat.PNG, 100) }
        worker.isDaemon = true
        worker.start()
        worker.join(30_000)
        assertFalse(worker.isAlive)
        // Ending is not enough: the output must also be non-empty and smaller than the source.
        assertTrue(out.length() in 1 until src.length())
    }

    @Test
    fun webContentReadsTheImageAsDataUrl() {
        val src = writeImage("b.png", Bitmap.CompressFormat.PNG)
        val data = c.callFromWeb("getLocalImgData", """{"path":"finfile://usr/b.png"}""").getString("localData")
        // Only the prefix up to base64, is compared, so the MIME type comes from the png
        // extension.
        assertEquals("data:image/png;base64,", data.substringBefore("base64,") + "base64,")
        // The payload must decode (flag 0, the default alphabet) to exactly the bytes on disk.
        assertEquals(src.readBytes().toList(), android.util.Base64.decode(data.substringAfter("base64,"), 0).toList())
    }

    @Test
    fun previewImageOpensTheViewerAtTheCurrentImage() {
        val src = writeImage("c.png", Bitmap.CompressFormat.PNG)
        // With activity checks on, starting an activity that the manifest does not declare fails
        // instead of being recorded.
        shadowOf(app).checkActivities(true)
        // x.png was never written; current names the second URL, so the viewer must open at index
        // 1.
        c.call("previewImage", """{"urls":["finfile://usr/x.png","finfile://usr/c.png"],"current":"finfile://usr/c.png"}""")
        val intent = shadowOf(c.activity).nextStartedActivity
        assertEquals(MediaViewerActivity::class.java.name, intent.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val list = intent.getSerializableExtra("media_viewer_data") as List<MediaViewerData>
        assertEquals(src.path, list[1].url)
        assertEquals(1, intent.getIntExtra("media_viewer_current", -1))
    }

    @Test
    fun saveImageToPhotosAlbumAsksForTheScopeThenAddsTheImage() {
        val src = writeImage("d.png", Bitmap.CompressFormat.PNG)
        // Storage permissions are granted up front, so the only prompt left is the applet's scope
        // dialog, which is accepted below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val album = java.io.ByteArrayOutputStream()
        // Whatever is written to the image row at .../1 lands in album, which the last check
        // compares byte for byte with the source.
        shadowOf(c.activity.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), album)
        val id = c.send("saveImageToPhotosAlbum", """{"filePath":"finfile://usr/d.png"}""")
        c.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("saveImageToPhotosAlbum:ok", c.result(id).getString("errMsg"))
        // single() also asserts that exactly one row was inserted.
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals(src.readBytes().toList(), album.toByteArray().toList())
    }
}
