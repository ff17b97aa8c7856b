/*
 * Crops a region of the canvas bitmap, scales it to the output size and writes it as PNG or JPEG
 * to a new timestamped file under outDir, returning that file.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Bitmap
import com.syvonix.lib.applet.extensions.ensureDirectory
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

internal class SaveCroppedBitmapTask(
    private val canvasBitmap: Bitmap,
    private val x: Int,
    private val y: Int,
    private val cropWidth: Int,
    private val cropHeight: Int,
    private val outWidth: Int,
    private val outHeight: Int,
    private val outDir: File,
    private val extension: String,
    private val pngCheck: IsPngPredicate,
    private val quality: Int
) : Function0<File> {

    override fun invoke(): File {
        // The crop size is clamped to what lies past x and y: a 100-pixel-wide bitmap with x 80
        // and cropWidth 50 gives width 20.
        val cropped = Bitmap.createBitmap(
            canvasBitmap,
            x,
            y,
            min(cropWidth, canvasBitmap.width - x),
            min(cropHeight, canvasBitmap.height - y),
            null,
            true
        )

        // 根据 width，height resize 图片
        val resized = Bitmap.createScaledBitmap(cropped, outWidth, outHeight, true)

        outDir.ensureDirectory()
        // 创建文件路径
        val file = File(outDir, "tmp_" + System.currentTimeMillis() + "." + extension)
        val format = if (pngCheck.isPng()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val fos = FileOutputStream(file)
        resized.compress(format, quality, fos)
        fos.flush()
        fos.close()
        // The source bitmap is recycled too, so callers must not draw on it after invoke.
        canvasBitmap.recycle()
        cropped.recycle()
        resized.recycle()
        return file
    }

}
