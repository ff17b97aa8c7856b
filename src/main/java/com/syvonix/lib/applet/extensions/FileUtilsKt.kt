/*
 * File helpers: recursive listing, deletion that prunes empty parents, directory creation, Base64
 * encoding and JPEG/PNG size reduction. compressImageToTargetSize first downsamples on decode by a
 * power derived from the size ratio. It then shrinks the bitmap step by step, rewriting the target
 * file each time, until that file fits.
 */
package com.syvonix.lib.applet.extensions

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Base64
import android.util.Log
import com.syvonix.lib.applet.utils.FileUtil
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.math.ceil
import kotlin.math.sqrt

fun File.listAllFiles(filter: FileFilter?): List<File> {
    // Depth-first walk that collects only regular files accepted by the filter. Directories
    // themselves are never added, and unreadable directories are skipped.
    class FileWalker(private val filter: FileFilter?) {

        private val result = arrayListOf<File>()

        fun walk(dir: File) {
            if (!dir.isDirectory) {
                return
            }
            val files = dir.listFiles()
            if (files.isNullOrEmpty()) {
                return
            }
            files.forEach {
                if (it.isDirectory) {
                    walk(it)
                } else {
                    if (filter == null || filter.accept(it)) {
                        result.add(it)
                    }
                }
            }
        }

        fun result(): List<File> {
            return result
        }
    }

    val walker = FileWalker(filter)
    walker.walk(this)
    return walker.result()
}

/**
 * After deleting the file, it recurses upward while each parent is left with no children. This can
 * remove every ancestor that becomes empty.
 */
fun deleteFileAndEmptyParents(file: File?) {
    file ?: return
    val parent = file.parentFile
    file.delete()
    parent ?: return
    val childrenNames = parent.list()
    if (childrenNames.isNullOrEmpty()) {
        deleteFileAndEmptyParents(parent)
    }
}

fun compressImageToTargetSize(
    path: String?,
    targetPath: String?,
    format: Bitmap.CompressFormat?,
    targetSize: Long
) {
    if (path.isNullOrBlank()) {
        return
    }
    if (targetPath.isNullOrBlank()) {
        return
    }
    if (format == null) {
        return
    }
    if (targetSize < 1) {
        return
    }
    val file = File(path)
    if (!file.exists()) {
        return
    }
    val fileSize = file.length()
    if (fileSize < 1) {
        return
    }
    // When the source already fits, nothing is written, so the target file is not created.
    if (fileSize <= targetSize) {
        return
    }
    val sizeRatio = fileSize.toDouble() / targetSize.toDouble()
    // inSampleSize scales each side, so the square root of the size ratio is used. For example,
    // 4,000,000 bytes with a 1,000,000 target gives a ratio of 4, sqrt 2 and sample 2, which
    // halves width and height.
    val sampleRatio = ceil(sqrt(sizeRatio)).toInt()
    val opts = BitmapFactory.Options().apply {
        inJustDecodeBounds = false
        inSampleSize = sampleRatio
    }
    var bitmap = BitmapFactory.decodeFile(path, opts)
    val targetFile = File(targetPath)
    FileUtil.saveBitmap(targetFile, bitmap, format, 100)
    var targetFileSize = targetFile.length()
    Log.d("File", "compressImageToTargetSize sample compressed : $targetFileSize")
    // Each pass scales both sides by 0.99, about 2% fewer pixels, and rewrites the target until
    // its size fits. Below about 50 pixels 0.99 rounds back to the same side, so each pass takes
    // at least one pixel off each side, and a 1 pixel side ends the loop.
    if (targetFileSize > targetSize) { // shrink the bitmap by 1% per step until it fits
        val matrix = Matrix().apply {
            setScale(0.99f, 0.99f)
        }
        while (targetFileSize > targetSize && bitmap.width > 1 && bitmap.height > 1) {
            matrix.setScale(minOf(0.99f, (bitmap.width - 1f) / bitmap.width), minOf(0.99f, (bitmap.height - 1f) / bitmap.height))
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            FileUtil.saveBitmap(targetFile, bitmap, format, 100)
            targetFileSize = targetFile.length()
            Log.d("File", "compressImageToTargetSize fine compressed : $targetFileSize")
        }
    }
}

fun deleteFiles(files: List<File>?) {
    if (files.isNullOrEmpty()) {
        return
    }
    files.forEach {
        deleteFileAndEmptyParents(it)
    }
}

fun ensureDirectory(file: File?) {
    file ?: return
    if (file.exists()) {
        return
    }
    file.mkdirs()
}

@JvmName("ensureDirectoryExt")
fun File.ensureDirectory() = ensureDirectory(this)

fun isMissing(file: File?): Boolean {
    return file == null || !file.exists()
}

/**
 * The buffer is sized from available(), and only the count actually returned by read is encoded.
 * Any IO failure returns null.
 */
fun File.toBase64(): String? {
    var fileInputStream: FileInputStream? = null
    return try {
        fileInputStream = FileInputStream(this)
        val bytes = ByteArray(fileInputStream.available())
        Base64.encodeToString(bytes, 0, fileInputStream.read(bytes), Base64.DEFAULT)
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
        null
    } catch (e: IOException) {
        e.printStackTrace()
        null
    } finally {
        try {
            fileInputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
