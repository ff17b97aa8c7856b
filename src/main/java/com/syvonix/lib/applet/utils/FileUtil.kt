package com.syvonix.lib.applet.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object FileUtil {

    /** Authority of the SDK's FileProvider: the host's package name plus this suffix. */
    private const val PROVIDER_SUFFIX = ".applet.fileprovider"

    @JvmStatic
    fun getFileUrl(file: File): String = "file://${file.absolutePath}"

    /** The folder as a file url, without a trailing separator. */
    @JvmStatic
    fun getDirPath(dir: String): String = getFileUrl(File(dir))

    @JvmStatic
    fun readContent(file: File): String = readBytes(file)?.toString(Charsets.UTF_8).orEmpty()

    /** The file's bytes in Base64, as fileToBase64 answers them, or null when it is unreadable. */
    @JvmStatic
    fun readFileContent(file: File): String? = readBytes(file)?.let { Base64.encodeToString(it, Base64.NO_WRAP) }

    @JvmStatic
    fun readBytes(file: File): ByteArray? = try {
        // A folder or missing file gives null without reading.
        if (file.isFile) file.readBytes() else null
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }

    /** True for the "GIF87a"/"GIF89a" header. */
    @JvmStatic
    fun isGif(bytes: ByteArray?): Boolean = bytes != null && bytes.size >= 6 &&
            String(bytes, 0, 6, Charsets.US_ASCII).let { it == "GIF87a" || it == "GIF89a" }

    /** MD5 of the file, or null when it is missing or unreadable. */
    @JvmStatic
    fun getFileMd5(file: File?): String? = Md5Utils.fileDigest("MD5", file)

    /** MD5 of the file, or an empty string when it is missing or unreadable. */
    @JvmStatic
    fun getMd5(file: File?): String = getFileMd5(file).orEmpty()

    @JvmStatic
    fun getSha1(path: String): String? = Md5Utils.fileDigest("SHA-1", File(path))

    /** The extension with its dot, e.g. ".mp4", or "" when the name has none. */
    @JvmStatic
    fun getFileSuffix(path: String?): String {
        val name = path?.substringAfterLast('/') ?: return ""
        val dot = name.lastIndexOf('.')
        // Only the last path segment counts: "a.b/c" gives "", "x/b." gives "", and ".bashrc"
        // gives ".bashrc".
        return if (dot < 0 || dot == name.length - 1) "" else name.substring(dot)
    }

    @JvmStatic
    fun getDotExtension(path: String?): String = getFileSuffix(path)

    @JvmStatic
    fun getFileExtension(path: String?): String = getFileSuffix(path)

    @JvmStatic
    fun getFileSize(path: String?): Long = if (path.isNullOrEmpty()) 0L else File(path).length()

    /** Deletes a file or a folder with everything in it. */
    @JvmStatic
    fun deleteFile(path: String?): Boolean {
        if (path.isNullOrEmpty()) {
            return false
        }
        // False if any part could not be deleted; the rest may already be gone.
        return File(path).deleteRecursively()
    }

    @JvmStatic
    fun copyFile(srcPath: String?, destPath: String): Boolean {
        // Folders and missing sources are refused before a stream is opened.
        if (srcPath.isNullOrEmpty() || !File(srcPath).isFile) {
            return false
        }
        // The stream opened here is closed by copyStreamToFile.
        return copyStreamToFile(FileInputStream(srcPath), destPath)
    }

    /** Copies the stream into the file and closes it; false on any error. */
    @JvmStatic
    fun copyStreamToFile(input: InputStream?, destPath: String?): Boolean {
        if (input == null || destPath.isNullOrEmpty()) {
            // The input is closed even when refused, so callers never close it themselves.
            IOUtil.closeQuietly(input)
            return false
        }
        return try {
            writeToFile(input, destPath)
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    /** Copies the stream into the file, creating its folder, and closes it; throws on error. */
    @JvmStatic
    @Throws(IOException::class)
    fun writeToFile(input: InputStream, destPath: String) {
        val dest = File(destPath)
        // A failed mkdirs shows up as the FileOutputStream's exception.
        dest.parentFile?.mkdirs()
        try {
            FileOutputStream(dest).use { input.copyTo(it) }
        } finally {
            // Input is closed even when the copy fails; use closes the output.
            IOUtil.closeQuietly(input)
        }
    }

    /** Writes the stream to dir/fileName and returns the file's path ("" when nothing was saved). */
    @JvmStatic
    fun saveFile(source: InputStream?, dir: String, fileName: String, mimeType: String?): String {
        val file = File(dir, fileName)
        // Failure gives "", not null.
        return if (copyStreamToFile(source, file.absolutePath)) file.absolutePath else ""
    }

    @JvmStatic
    fun saveBitmap(file: File, bitmap: Bitmap?, format: Bitmap.CompressFormat, quality: Int): Boolean {
        if (bitmap == null) {
            return false
        }
        file.parentFile?.mkdirs()
        return try {
            // The result of compress itself, which is false when encoding fails.
            FileOutputStream(file).use { bitmap.compress(format, quality, it) }
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    /** Decodes at 1/[sampleSize] of each side and writes the result. */
    @JvmStatic
    fun compressImageWithSampleSize(srcPath: String, destPath: String, format: Bitmap.CompressFormat, sampleSize: Int): Boolean {
        // BitmapFactory rounds inSampleSize down to a power of two: 3 acts as 2, so 4000x3000
        // decodes at 2000x1500.
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // Saved at quality 100; an undecodable source makes saveBitmap return false.
        return saveBitmap(File(destPath), BitmapFactory.decodeFile(srcPath, options), format, 100)
    }

    /** Re-encodes at [quality] (0-100; out of range values are clamped). */
    @JvmStatic
    fun compressImage(srcPath: String, destPath: String, format: Bitmap.CompressFormat, quality: Int): Boolean =
        saveBitmap(File(destPath), BitmapFactory.decodeFile(srcPath), format, quality.coerceIn(0, 100))

    @JvmStatic
    fun getMimeType(context: Context, uri: Uri?): String? {
        uri ?: return null
        if (uri.scheme == "content") {
            // Content uris get the provider's type; others are guessed from the extension.
            return context.contentResolver.getType(uri)
        }
        // Lower-cased for the lookup: "IMG.JPG" looks up "jpg".
        val ext = getFileSuffix(uri.path).removePrefix(".").lowercase()
        return if (ext.isEmpty()) null else MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }

    /**
     * A file path for the uri: the path itself for file uris, the DATA column for media content
     * uris, else a copy of the content in the app's cache folder.
     */
    @JvmStatic
    fun getPathFromUri(context: Context, uri: Uri?): String? {
        uri ?: return null
        // No scheme means the uri is taken as a plain path.
        if (uri.scheme == null || uri.scheme == "file") {
            return uri.path
        }
        if (uri.scheme != "content") {
            return null
        }
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    if (dataIndex >= 0) {
                        val path = cursor.getString(dataIndex)
                        // The DATA path is used only when that file exists; otherwise the content
                        // is copied.
                        if (!path.isNullOrEmpty() && File(path).exists()) {
                            return path
                        }
                    }
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val name = if (nameIndex >= 0) cursor.getString(nameIndex) else null
                    // Named by the current time plus the original extension; each call makes a new
                    // copy the caller owns.
                    val copy = File(context.cacheDir, "uri_" + System.currentTimeMillis() + getFileSuffix(name))
                    if (copyStreamToFile(context.contentResolver.openInputStream(uri), copy.absolutePath)) {
                        return copy.absolutePath
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure of the query or copy ends in null.
            e.printStackTrace()
        }
        return null
    }

    @JvmStatic
    fun getFilePathFromUri(context: Context, uri: Uri?): String? = getPathFromUri(context, uri)

    /** A new entry in the shared media collection that matches [mimeType] (Android 10 and later). */
    @JvmStatic
    fun createMediaUri(context: Context, displayName: String, mimeType: String): Uri {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        }
        // insert returning null becomes an IOException, so the result is never null.
        return context.contentResolver.insert(mediaCollection(mimeType), values)
            ?: throw IOException("cannot create media entry $displayName")
    }

    @JvmStatic
    fun getUriImageQ(context: Context, displayName: String, mimeType: String): Uri =
        createMediaUri(context, displayName, mimeType)

    /** A file in the shared camera folder (DCIM/Camera). */
    @JvmStatic
    fun createFile(fileName: String): File {
        @Suppress("DEPRECATION")
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        dir.mkdirs()
        return File(dir, fileName)
    }

    @JvmStatic
    fun createImageFile(fileName: String): File = createFile(fileName)

    /** A content uri of the SDK's FileProvider for the file, to hand to other apps. */
    @JvmStatic
    fun getUriForFile(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + PROVIDER_SUFFIX, file)

    /**
     * Same as getUriForFile; FileProvider throws IllegalArgumentException for a file outside its
     * configured paths.
     */
    @JvmStatic
    fun toContentUri(context: Context, file: File): Uri = getUriForFile(context, file)

    /**
     * Copies the file into a shared folder: through MediaStore on Android 10 and later, else into
     * [dir] followed by a media scan.
     */
    @JvmStatic
    fun copyToPublicDirectory(context: Context, file: File, dir: File, fileName: String, mimeType: String): Boolean {
        // Android 10 (API 29) and later: dir is not used on this branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return try {
                val uri = createMediaUri(context, fileName, mimeType)
                // Any failure, including createMediaUri's IOException, returns false.
                copyStreamToUri(context, FileInputStream(file), uri)
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
        val dest = File(dir, fileName)
        if (!copyFile(file.absolutePath, dest.absolutePath)) {
            return false
        }
        // The scan runs asynchronously; true only means the copy succeeded.
        MediaScannerConnection.scanFile(context, arrayOf(dest.absolutePath), arrayOf(mimeType), null)
        return true
    }

    @JvmStatic
    fun saveImageToAlbum(context: Context, file: File, dir: File, fileName: String, mimeType: String): Boolean =
        copyToPublicDirectory(context, file, dir, fileName, mimeType)

    private fun copyStreamToUri(context: Context, input: InputStream, uri: Uri): Boolean {
        try {
            // A null output stream gives false; the finally still closes input.
            val output = context.contentResolver.openOutputStream(uri) ?: return false
            output.use { input.copyTo(it) }
            return true
        } finally {
            IOUtil.closeQuietly(input)
        }
    }

    private fun mediaCollection(mimeType: String): Uri = when {
        // Chosen by mime prefix; anything not video or audio, e.g. "application/pdf", goes to
        // images.
        mimeType.startsWith("video/") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        mimeType.startsWith("audio/") -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }
}
