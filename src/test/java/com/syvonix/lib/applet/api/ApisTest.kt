/*
 * Tests the applet's storage, file, canvas, dialog, toast and navigation APIs end to end through
 * the ApisTest container. Most tests call an API and read the JSON its callback gave. UI-driven
 * APIs are sent without waiting, their dialog is found on screen and tapped, and then the answer
 * is collected. Canvas tests first insert a canvas view into the current page through the page's
 * JS handler. Some canvas tests then render with Robolectric's native graphics mode, so real pixel
 * values can be checked.
 */
package com.syvonix.lib.applet.api

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.canvas.draw.CanvasPaint
import com.syvonix.lib.applet.widget.ModalDialog
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The applet's local APIs as the service calls them by name through the container's ApisManager. */
@RunWith(RobolectricTestRunner::class)
class ApisTest {

    /** A 3x2 red PNG in the applet's package. */
    private val badge = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGP4z8AAQQxwFgBB0gX7h/C5SAAAAABJRU5ErkJggg==", Base64.NO_WRAP)

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test method, so each test gets a fresh container,
     * and a fresh zip holding the badge image under img/.
     */
    private val c = ApiTestContainer(app, files = mapOf("img/badge.png" to badge))

    @Test
    fun storageKeepsTheAppletsValuesThroughAsyncAndSyncCalls() {
        // Async and sync calls are mixed to show that both read and write the same store.
        assertEquals("setStorage:ok", c.call("setStorage", """{"key":"a","data":{"n":1}}""").getString("errMsg"))
        assertEquals("setStorageSync:ok", c.callSync("setStorageSync", """{"key":"b","data":"x"}""").getString("errMsg"))
        assertEquals("""{"n":1}""", c.call("getStorage", """{"key":"a"}""").getString("data"))
        assertEquals("x", c.callSync("getStorageSync", """{"key":"b"}""").getString("data"))
        // Compared as a set so the order of keys in the answer does not matter.
        assertEquals(setOf("a", "b"), c.call("getStorageInfo").getJSONArray("keys").let { k -> (0 until k.length()).map { k.getString(it) }.toSet() })

        // removeStorage answers with the value it removed, so the following getStorage must fail.
        assertEquals("""{"n":1}""", c.call("removeStorage", """{"key":"a"}""").getString("data"))
        assertEquals("getStorage:fail data not found", c.call("getStorage", """{"key":"a"}""").getString("errMsg"))
        assertEquals("clearStorageSync:ok", c.callSync("clearStorageSync", "{}").getString("errMsg"))
        assertEquals(0, c.callSync("getStorageInfoSync", "{}").getJSONArray("keys").length())
    }

    @Test
    fun webContentOfAPageSharesTheAppletsStorage() {
        c.call("setStorage", """{"key":"token","data":"t1"}""")
        val got = c.callFromWeb("getStorage", """{"key":"token"}""")
        // errMsg names invokeMiniProgramAPI, the wrapper the web content called, while data is the
        // applet's stored value.
        assertEquals("t1 invokeMiniProgramAPI:ok", got.getString("data") + " " + got.getString("errMsg"))
    }

    @Test
    fun filesWrittenToTheUserFolderAreReadAndListed() {
        assertEquals("writeFile:ok", c.call("writeFile", """{"filePath":"finfile://usr/d/a.txt","data":"hello"}""").getString("errMsg"))
        assertEquals("hello", c.call("readFile", """{"filePath":"finfile://usr/d/a.txt","encoding":"utf8"}""").getString("data"))
        val info = c.call("getFileInfo", """{"filePath":"finfile://usr/d/a.txt"}""")
        assertEquals(5, info.getInt("size"))
        // Without digestAlgorithm the default digest is returned; the next call asks for sha1 and
        // gets a longer hex string for the same five bytes.
        assertEquals("5d41402abc4b2a76b9719d911017c592", info.getString("digest"))
        assertEquals("aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d",
            c.call("getFileInfo", """{"filePath":"finfile://usr/d/a.txt","digestAlgorithm":"sha1"}""").getString("digest"))
        // Builds the on-disk path by appending to the user data path, so that path is expected to
        // end with a separator; the file: URL below reaches the same file without the finfile
        // scheme.
        val local = c.activity.mAppConfig.getMiniAppUserDataPath(c.activity) + "d/a.txt"
        val base64 = c.call("fileToBase64", """{"url":"file:$local"}""")
        assertEquals("fileToBase64:ok aGVsbG8=", base64.getString("errMsg") + " " + base64.getString("data"))
        // readdirSync lists entry names only, not full paths.
        assertEquals("[\"a.txt\"]", c.callSync("readdirSync", """{"dirPath":"finfile://usr/d"}""").getJSONArray("data").toString())
        assertEquals("writeFile:fail permission denied, open finfile://a.txt",
            c.call("writeFile", """{"filePath":"finfile://a.txt","data":"x"}""").getString("errMsg"))
    }

    @Test
    fun renameMovesTheFileAndFailsWhenNothingMoves() {
        c.call("writeFile", """{"filePath":"finfile://usr/d/a.txt","data":"a"}""")
        // Moving a folder into its own subfolder fails, with a bare fail message and no reason.
        assertEquals("rename:fail", c.call("rename", """{"oldPath":"finfile://usr/d","newPath":"finfile://usr/d/e"}""").getString("errMsg"))
        assertEquals("rename:ok", c.call("rename", """{"oldPath":"finfile://usr/d/a.txt","newPath":"finfile://usr/b.txt"}""").getString("errMsg"))
        assertEquals("a", c.call("readFile", """{"filePath":"finfile://usr/b.txt","encoding":"utf8"}""").getString("data"))
    }

    @Test
    fun chosenMessageFilesAreAnsweredOnceEachInItsOwnTempFile() {
        // Granted up front so the call can go straight to the system picker, which the test then
        // answers.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Each picked file holds its own name as text, so the reads at the end show which file
        // each temp path copies.
        val picked = listOf("a", "b").map { Uri.fromFile(File(app.cacheDir, "$it.txt").apply { writeText(it) }) }
        val answers = ArrayList<String>()
        // A separate bridge that keeps every answer in order, so a second callback for the same
        // call would be counted.
        val bridge = object : IBridge {
            override fun invoke(event: String?, params: String?): String? = null
            override fun invoke(event: String?, params: String?, callbackId: String?) {}
            override fun publish(event: String?, params: String?, viewIds: String?) {}
            override fun callback(callbackId: String?, result: String?) { answers.add(result!!) }
            override fun webInvoke(event: String?, params: String?, callbackId: String?) {}
            override fun webPublish(event: String?, params: String?, viewIds: String?) {}
            override fun webCallback(callbackId: String?, result: String?) {}
        }
        c.activity.apisManager.invokeApi(Event("chooseMessageFile", """{"count":2}""", "m"), bridge)
        // Idles once so the picker activity is started before its result is delivered.
        c.waitFor { true }
        val data = Intent().apply { clipData = ClipData.newRawUri(null, picked[0]).apply { addItem(ClipData.Item(picked[1])) } }
        // Delivers the result for the intent the activity actually started, carrying both URIs in
        // ClipData.
        shadowOf(c.activity).receiveResult(shadowOf(c.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        c.waitFor { answers.any { it.contains("b.txt") } }
        // The wait ends at the first answer naming b.txt; the extra sleep and idle give any second
        // callback time to arrive before the count is checked.
        Thread.sleep(200)
        c.waitFor { true }
        assertEquals(1, answers.size)
        val files = JSONObject(answers[0]).getJSONArray("tempFiles")
        // Reading each temp path back gives a then b, so each picked file got its own copy.
        assertEquals(listOf("a", "b"), (0 until 2).map { c.call("readFile", """{"filePath":"${files.getJSONObject(it).getString("path")}","encoding":"utf8"}""").getString("data") })
    }

    @Test
    fun navigateBackMiniProgramWithoutParamsReturnsToTheApplet() {
        // The container's info has no caller, so one is set for the call to return to.
        c.activity.mFinAppInfo.fromAppId = "caller"
        assertEquals("navigateBackMiniProgram:ok", c.call("navigateBackMiniProgram").getString("errMsg"))
    }

    @Test
    fun fileDescriptorWritesAndReadsBack() {
        // The fd string from openSync is passed back as is to each later call.
        val fd = c.callSync("openSync", """{"filePath":"finfile://usr/f.bin","flag":"w+"}""").getString("fd")
        assertEquals(3, c.callSync("writeSync", """{"fd":"$fd","data":"abc"}""").getInt("bytesWritten"))
        // Reading from position 0 returns the three bytes just written, as Base64 in arrayBuffer.
        assertEquals("YWJj", c.callSync("readSync", """{"fd":"$fd","position":0}""").getString("arrayBuffer"))
        assertEquals("closeSync:ok", c.callSync("closeSync", """{"fd":"$fd"}""").getString("errMsg"))
        // After closeSync the same fd is rejected.
        assertEquals("readSync:fail bad file descriptor", c.callSync("readSync", """{"fd":"$fd"}""").getString("errMsg"))
    }

    @Test
    fun zipEntriesAreServedToTheServiceAtTheUrlsReadZipEntryGives() {
        // Zero, negative and high-bit bytes show that the entry is served as raw bytes, not as
        // text.
        val bin = byteArrayOf(0, -1, -128, 10, 65)
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z ->
                z.putNextEntry(ZipEntry("b.bin")); z.write(bin)
                z.putNextEntry(ZipEntry("t/a.txt")); z.write("hello zip".toByteArray())
            }
        }.toByteArray()
        // Written with base64 encoding so the zip's binary bytes reach the file unchanged.
        c.call("writeFile", """{"filePath":"finfile://usr/z.zip","data":"${Base64.encodeToString(zip, Base64.NO_WRAP)}","encoding":"base64"}""")
        // b.bin is asked for whole with no encoding. For t/a.txt, position 6 and length 3 pick
        // bytes 6 to 8 of "hello zip", which is "zip".
        val entries = c.call("readZipEntry", """{"filePath":"finfile://usr/z.zip",
            "entries":[{"path":"b.bin"},{"path":"t/a.txt","encoding":"utf8","position":6,"length":3}]}""").getJSONObject("entries")
        val service = c.activity.serviceView.getChildAt(0) as WebView
        // Fetches each entry URL through the service web view's client, as the service's JS would
        // load it; the !! fails if the URL is not intercepted.
        fun fetch(entry: String) =
            shadowOf(service).webViewClient.shouldInterceptRequest(service, entries.getJSONObject(entry).getString("url"))!!.data.readBytes()
        assertArrayEquals(bin, fetch("b.bin"))
        assertEquals("zip", String(fetch("t/a.txt")))
        // unzip keeps the folder structure, so t/a.txt lands under the target folder.
        assertEquals("unzip:ok", c.call("unzip", """{"zipFilePath":"finfile://usr/z.zip","targetPath":"finfile://usr/u"}""").getString("errMsg"))
        assertEquals("hello zip", c.call("readFile", """{"filePath":"finfile://usr/u/t/a.txt","encoding":"utf8"}""").getString("data"))
    }

    @Test
    fun recursiveRmdirRemovesAFolderWithFilesAndASubfolder() {
        c.call("writeFile", """{"filePath":"finfile://usr/r/a.txt","data":"a"}""")
        c.call("writeFile", """{"filePath":"finfile://usr/r/s/b.txt","data":"b"}""")
        assertEquals("rmdir:ok", c.call("rmdir", """{"dirPath":"finfile://usr/r","recursive":true}""").getString("errMsg"))
        // access on the removed folder reports it missing, so the subfolder and both files went
        // with it.
        assertEquals("access:fail no such file or directory finfile://usr/r", c.call("access", """{"path":"finfile://usr/r"}""").getString("errMsg"))
    }

    @Test
    fun systemInfoDescribesTheDeviceAndWindow() {
        val info = c.call("getSystemInfo")
        assertEquals("android", info.getString("platform"))
        assertTrue(info.toString(), info.getInt("windowWidth") > 0 && info.getInt("screenHeight") > 0)
        val sync = c.callSync("getSystemInfoSync", "{}")
        assertEquals("getSystemInfoSync:ok", sync.getString("errMsg"))
        // The async and sync calls report the same device model.
        assertEquals(info.getString("model"), sync.getString("model"))
    }

    @Test
    fun modalShowsAndAnswersWithTheButtonTapped() {
        // Sent without waiting, since the modal answers only after a button is tapped.
        val id = c.send("showModal", """{"title":"Name","content":"Ann","editable":true,"confirmText":"Save"}""")
        c.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as ModalDialog
        // editable gives exactly one EditText; whatever is typed there is returned as content.
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("Bob")
        views(dialog.window!!.decorView).filterIsInstance<TextView>().single { it.text == "Save" }.performClick()
        // Compared as a whole string, so key order and the cancel flag are checked as well.
        assertEquals("""{"confirm":true,"content":"Bob","cancel":false,"errMsg":"showModal:ok"}""", c.result(id).toString())
    }

    @Test
    fun actionSheetAnswersThePositionOfTheItemTapped() {
        // The empty middle item still takes a position, so tapping b answers 2, not 1.
        val id = c.send("showActionSheet", """{"itemList":["a","","b"]}""")
        c.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().single { it.text.toString() == "b" }.performClick()
        assertEquals("""{"tapIndex":2,"errMsg":"showActionSheet:ok"}""", c.result(id).toString())
    }

    @Test
    fun tabBarCallsAnswerOk() {
        assertEquals("hideTabBar:ok", c.call("hideTabBar").getString("errMsg"))
        // The default app.json declares no tab bar, yet both calls still answer ok.
        assertEquals("showTabBarRedDot:ok", c.call("showTabBarRedDot", """{"index":0}""").getString("errMsg"))
    }

    @Test
    fun alertBeforeUnloadAsksBeforeBackLeavesThePage() {
        // Opens a second page so that back has a page to leave.
        c.call("navigateTo", """{"url":"/pages/index?x=1"}""")
        c.send("alertBeforeUnload", """{"enable":true,"message":"Leave?"}""")
        @Suppress("DEPRECATION") c.activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(views(dialog.window!!.decorView).any { it is TextView && it.text == "Leave?" })
        // Confirming the prompt lets the back press go ahead, leaving one page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        c.waitFor { c.activity.pageManager!!.getPageCount() == 1 }
    }

    @Test
    fun toastShowsItsTitleOnThePage() {
        assertEquals("showToast:ok", c.call("showToast", """{"title":"Saved","icon":"none"}""").getString("errMsg"))
        // isShown requires the toast's text to be visible, not just present in the view tree.
        assertTrue(views(c.activity.window.decorView).any { it is TextView && it.isShown && it.text == "Saved" })
        c.call("showToast", """{"title":"Badge","image":"img/badge.png"}""")
        val icon = views(c.activity.window.decorView).filterIsInstance<ImageView>().single { it.isShown && it.drawable is BitmapDrawable }
        // The bitmap keeps the packaged image's own 3x2 size, so the path was resolved inside the
        // applet's package.
        assertEquals("3x2", (icon.drawable as BitmapDrawable).bitmap.let { "${it.width}x${it.height}" })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun drawCanvasPaintsTheCanvasThePageInserted() {
        insertCanvas()
        // Sets an opaque red fill as RGBA values, then fills a rect covering the whole 10x10
        // canvas.
        val actions = """[{"method":"setFillStyle","data":["normal",[255,0,0,255]]},{"method":"fillPath","data":[{"method":"rect","data":[0,0,10,10]}]}]"""
        assertEquals("drawCanvas:ok", c.call("drawCanvas", """{"canvasId":"c1","actions":$actions}""").getString("errMsg"))
        val image = c.callSync("drawCanvasSync", """{"canvasId":"c1","method":"getImageData","data":{"x":0,"y":0,"width":1,"height":1}}""")
        val rgba = Base64.decode(image.getJSONObject("data").getString("data"), Base64.NO_WRAP)
        // Masking with 0xff turns signed bytes into 0 to 255, so opaque red reads 255 rather than
        // -1.
        assertEquals(listOf(255, 0, 0, 255), rgba.map { it.toInt() and 0xff })

        val path = c.call("invokeCanvasApi", """{"canvasId":"c1","method":"canvasToTempFilePath"}""").getString("tempFilePath")
        // The exported image file exists and is not empty.
        assertTrue(path, c.call("getFileInfo", """{"filePath":"$path"}""").getInt("size") > 0)
    }

    @Test
    fun canvasCallsOnACanvasThePageDoesNotHoldFail() {
        // Each canvas call fails with a bare message when no inserted canvas has that id.
        assertEquals("drawCanvasSync:fail", c.callSync("drawCanvasSync", """{"canvasId":"none","method":"getImageData","data":{"width":1,"height":1}}""").getString("errMsg"))
        assertEquals("drawCanvasSync:fail", c.callSync("drawCanvasSync", """{"canvasId":"none","method":"measureText","data":{"text":"a"}}""").getString("errMsg"))
        assertEquals("invokeCanvasApi:fail", c.call("invokeCanvasApi", """{"canvasId":"none","method":"canvasToTempFilePath"}""").getString("errMsg"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun setSizeScalesLaterBatchesAndImageDataIsInItsUnits() {
        val view = insertCanvas()
        // Half the view's pixel size, so after setSize each canvas unit covers 2 pixels; a
        // 20-pixel-wide view would give w = 10.
        val (w, h) = view.width / 2 to view.height / 2
        fun draw(actions: String) = c.call("drawCanvas", """{"canvasId":"c1","actions":[$actions]}""")
        draw("""{"method":"setSize","data":[$w,$h]}""")
        // asked for the view's size in pixels, it gives the canvas in its units: half as wide and high
        val image = c.callSync("drawCanvasSync", """{"canvasId":"c1","method":"getImageData","data":{"x":0,"y":0,"width":${view.width},"height":${view.height}}}""")
        // The image data reports w by h in canvas units, not the pixel size that was asked for.
        assertEquals("${w}x$h", image.getJSONObject("data").let { "${it.getInt("width")}x${it.getInt("height")}" })

        // a batch without setSize keeps that scale; a gradient one unit long keeps its end colour beyond
        draw("""{"method":"setFillStyle","data":["linear",[0,0,1,0],[[0,[255,0,0,255]],[1,[0,0,255,255]]]]},
            {"method":"fillPath","data":[{"method":"rect","data":[0,0,$w,$h]}]}""")
        val pixels = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Compared as hex strings so a failure shows readable colour values.
        assertEquals(Integer.toHexString(Color.BLUE), Integer.toHexString(pixels.getPixel(view.width - 1, view.height - 1)))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPaintRestoredFromACopyDrawsTextInTheCopiedFont() {
        val saved = CanvasPaint().apply { setFontWeight("bold") }
        // set copies the saved paint's state, including its font weight, so applyFill must yield a
        // bold typeface.
        val paint = CanvasPaint().apply { set(saved) }
        assertEquals(Typeface.BOLD, paint.applyFill().typeface.style)
    }

    private fun insertCanvas(): View {
        val page = c.activity.currentPage!!.currentPageCore!!
        // Callback id 1 is passed as a page's JS would; the canvas gets tag c1 and a 10 by 10
        // position at the top left.
        page.pageWebView.jsHandler.invoke("insertCanvas", """{"canvasId":"c1","position":{"left":0,"top":0,"width":10,"height":10}}""", "1")
        // Waits until the view is laid out, since width is 0 until then.
        c.waitFor { page.findViewWithTag<View>("c1")?.width ?: 0 > 0 }
        return page.findViewWithTag("c1")
    }

    /**
     * Collects the view and all its descendants depth first, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
