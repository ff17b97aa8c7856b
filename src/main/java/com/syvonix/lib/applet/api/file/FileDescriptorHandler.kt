/*
 * Keeps a table of RandomAccessFile handles, keyed by string fds counted up from 1, and runs
 * Node-style fs calls on them. Each operation is one private Internal function that returns a
 * success flag with a JSON answer. The callback wrapper routes that pair to onSuccess or onFail,
 * and the Sync wrapper returns the JSON text whatever the flag. Applet paths map to local files
 * through the app config. open must come before fstat, ftruncate, write or read, and close
 * releases the handle.
 */
package com.syvonix.lib.applet.api.file

import android.content.Context
import android.util.Base64
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ssl.FinSSLSocketUtil
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.nio.charset.Charset

/**
 * The file-descriptor calls of the applet's file system: open gives an fd, the others work on it
 * (or on a path for stat and truncate). Files are written only under finfile://usr/.
 */
internal class FileDescriptorHandler(private val context: Context, private val apiListener: ApiListener) {

    /**
     * append is set by any flag starting with a, and it sends every write to the end of the file
     * whatever position is given.
     */
    private class OpenFile(val path: String, val file: RandomAccessFile, val append: Boolean)

    private val openFiles = HashMap<String, OpenFile>()
    /**
     * nextFd only grows, so a closed fd is never handed out again. It is incremented only after
     * the file opens, so a failed open uses no number.
     */
    private var nextFd = 1

    fun open(event: String, param: JSONObject, callback: ICallback) = answer(openInternal(event, param), callback)
    fun openSync(event: String, param: JSONObject): String = openInternal(event, param).second.toString()
    fun close(event: String, param: JSONObject, callback: ICallback) = answer(closeInternal(event, param), callback)
    fun closeSync(event: String, param: JSONObject): String = closeInternal(event, param).second.toString()
    fun stat(event: String, param: JSONObject, callback: ICallback) = answer(statInternal(event, param), callback)
    fun statSync(event: String, param: JSONObject): String = statInternal(event, param).second.toString()
    fun fstat(event: String, param: JSONObject, callback: ICallback) = answer(fstatInternal(event, param), callback)
    fun fstatSync(event: String, param: JSONObject): String = fstatInternal(event, param).second.toString()
    fun truncate(event: String, param: JSONObject, callback: ICallback) = answer(truncateInternal(event, param), callback)
    fun truncateSync(event: String, param: JSONObject): String = truncateInternal(event, param).second.toString()
    fun ftruncate(event: String, param: JSONObject, callback: ICallback) = answer(ftruncateInternal(event, param), callback)
    fun ftruncateSync(event: String, param: JSONObject): String = ftruncateInternal(event, param).second.toString()
    fun write(event: String, param: JSONObject, callback: ICallback) = answer(writeInternal(event, param), callback)
    fun writeSync(event: String, param: JSONObject): String = writeInternal(event, param).second.toString()
    fun read(event: String, param: JSONObject, callback: ICallback) = answer(readInternal(event, param), callback)
    fun readSync(event: String, param: JSONObject): String = readInternal(event, param).second.toString()

    /**
     * The Sync wrappers skip this step and return the failure JSON as text just like a success.
     */
    private fun answer(result: Pair<Boolean, JSONObject>, callback: ICallback) {
        if (result.first) callback.onSuccess(result.second) else callback.onFail(result.second)
    }

    private fun localFile(path: String): File = File(apiListener.getAppConfig().getLocalFileAbsolutePath(context, path))

    private fun isUserPath(path: String) = path.startsWith("finfile://usr/")

    /**
     * Flags as in Node: r, r+, w, w+, wx, wx+, a, a+, ax, ax+ (as/as+ like a/a+).
     */
    private fun openInternal(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        // No flag means r.
        val flag = param.optString("flag").ifEmpty { "r" }
        if (flag !in FLAGS) return false to apiFail(event, "invalid flag $flag")
        // Every flag except r needs write access, r+ included.
        val writes = flag != "r"
        if (writes && !isUserPath(filePath)) return false to apiFail(event, "permission denied, open $filePath")
        val file = localFile(filePath)
        if (file.isDirectory) return false to apiFail(event, "illegal operation on a directory, open $filePath")
        // r and r+ need an existing file, while w and a create one.
        if (flag.startsWith("r") && !file.exists()) return false to apiFail(event, "no such file or directory, open $filePath")
        // x flags fail when the file is already there, for example wx on an existing file.
        if (flag.contains("x") && file.exists()) return false to apiFail(event, "file already exists, open $filePath")
        return try {
            file.parentFile?.mkdirs()
            // Every writing flag opens in rw mode, so a bare w or a handle can also be read.
            val raf = RandomAccessFile(file, if (writes) "rw" else "r")
            // w flags empty the file, while a and r+ keep its content.
            if (flag.startsWith("w")) raf.setLength(0)
            val fd = (nextFd++).toString()
            // The applet path, not the local one, is stored, and fstat resolves it again.
            openFiles[fd] = OpenFile(filePath, raf, flag.startsWith("a"))
            true to apiOk(event).put("fd", fd)
        } catch (e: Exception) {
            false to apiFail(event, e.message)
        }
    }

    private fun closeInternal(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        // remove makes a second close of the same fd fail with bad file descriptor.
        val open = openFiles.remove(fd) ?: return false to apiFail(event, "bad file descriptor")
        open.file.close()
        return true to apiOk(event)
    }

    /**
     * Times are in whole seconds, and the access time repeats the modification time because File
     * exposes no access time. Directories report size 0.
     */
    private fun stats(file: File): JSONObject = JSONObject()
        .put("mode", if (file.isDirectory) MODE_DIRECTORY else MODE_FILE)
        .put("size", if (file.isDirectory) 0 else file.length())
        .put("lastAccessedTime", file.lastModified() / 1000)
        .put("lastModifiedTime", file.lastModified() / 1000)

    /**
     * With recursive on a directory the stats are keyed by the path under it ("/" is itself).
     */
    private fun statInternal(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val path = param.optString("path")
        val file = localFile(path)
        // An empty path fails even when it would resolve to an existing directory.
        if (path.isEmpty() || !file.exists()) return false to apiFail(event, "no such file or directory $path")
        // recursive on a plain file still gives one stats object, not a map.
        if (!param.optBoolean("recursive") || !file.isDirectory) return true to apiOk(event).put("stats", stats(file))
        val all = JSONObject()
        // walkTopDown includes the root, whose relative path is empty, hence the key "/"; a file
        // a/b.txt beneath it is keyed "/a/b.txt".
        file.walkTopDown().forEach {
            all.put("/" + it.relativeTo(file).path, stats(it))
        }
        return true to apiOk(event).put("stats", all)
    }

    private fun fstatInternal(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        // Stats are read from disk again by path, so they show the file's current size.
        val open = openFiles[param.optString("fd")] ?: return false to apiFail(event, "bad file descriptor")
        return true to apiOk(event).put("stats", stats(localFile(open.path)))
    }

    private fun truncateInternal(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        // truncate needs no fd but insists on a usr path and an existing regular file.
        if (!isUserPath(filePath)) return false to apiFail(event, "permission denied, open $filePath")
        val file = localFile(filePath)
        if (!file.isFile) return false to apiFail(event, "no such file or directory, open $filePath")
        // A missing length empties the file, and a length past the end extends it.
        val length = param.optLong("length", 0)
        if (length < 0) return false to apiFail(event, "the value of \"length\" is out of range")
        RandomAccessFile(file, "rw").use { it.setLength(length) }
        return true to apiOk(event)
    }

    private fun ftruncateInternal(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        // On an fd opened with r, setLength throws, and the call fails with the exception's
        // message.
        val open = openFiles[param.optString("fd")] ?: return false to apiFail(event, "bad file descriptor")
        val length = param.optLong("length", 0)
        if (length < 0) return false to apiFail(event, "the value of \"length\" is out of range")
        return try {
            open.file.setLength(length)
            true to apiOk(event)
        } catch (e: Exception) {
            false to apiFail(event, e.message)
        }
    }

    /**
     * data is text in the given encoding; base64 (an ArrayBuffer) may be cut by offset and length.
     * position is where the file is written, the current position when absent.
     */
    private fun writeInternal(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val open = openFiles[param.optString("fd")] ?: return false to apiFail(event, "bad file descriptor")
        val data = param.optString("data")
        val encoding = param.optString("encoding").ifEmpty { "utf8" }
        // binary is treated as UTF-8 text bytes. An unknown encoding returns the invalid coding
        // failure from inside the when.
        var bytes = when (encoding) {
            "base64" -> Base64.decode(data, Base64.NO_WRAP)
            "hex" -> FinSSLSocketUtil.hexToBytes(data)
            "binary" -> data.toByteArray(Charsets.UTF_8)
            else -> data.toByteArray(charset(encoding) ?: return false to apiFail(event, "invalid coding $encoding"))
        }
        // offset and length apply only to base64, and length defaults to what remains after
        // offset; 10 decoded bytes with offset 4 and no length write bytes 4 to 9.
        if (encoding == "base64") {
            val offset = param.optInt("offset", 0)
            val length = param.optInt("length", bytes.size - offset)
            if (offset < 0 || offset > bytes.size) return false to apiFail(event, "the value of \"offset\" is out of range")
            if (length < 0 || offset + length > bytes.size) return false to apiFail(event, "the value of \"length\" is out of range")
            bytes = bytes.copyOfRange(offset, offset + length)
        }
        return try {
            val raf = open.file
            // Append mode ignores position. Otherwise, an absent or null position writes at the
            // current pointer, which the previous read or write left just past its bytes.
            when {
                open.append -> raf.seek(raf.length())
                param.has("position") && !param.isNull("position") -> raf.seek(param.optLong("position"))
            }
            raf.write(bytes)
            // bytesWritten is the whole slice, since RandomAccessFile.write writes all of it or
            // throws.
            true to apiOk(event).put("bytesWritten", bytes.size)
        } catch (e: Exception) {
            false to apiFail(event, e.message)
        }
    }

    /**
     * The bytes read come back base64 encoded under arrayBuffer.
     */
    private fun readInternal(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val open = openFiles[param.optString("fd")] ?: return false to apiFail(event, "bad file descriptor")
        val raf = open.file
        return try {
            // A given position moves the handle's shared pointer, so later calls without a
            // position continue from there.
            if (param.has("position") && !param.isNull("position")) raf.seek(param.optLong("position"))
            // The default length is the rest of the file from the pointer and is never negative. A
            // larger length is allowed, and only the bytes actually read are returned.
            val length = param.optInt("length", (raf.length() - raf.filePointer).toInt().coerceAtLeast(0))
            if (length < 0) return false to apiFail(event, "the value of \"length\" is out of range")
            val buffer = ByteArray(length)
            // read gives -1 at end of file, which becomes 0 bytes and an empty arrayBuffer.
            val read = raf.read(buffer).coerceAtLeast(0)
            true to apiOk(event)
                .put("bytesRead", read)
                .put("arrayBuffer", Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP))
        } catch (e: Exception) {
            false to apiFail(event, e.message)
        }
    }

    /**
     * The UTF-16 aliases map to little-endian, and latin1, utf8, ascii and utf-8 are looked up by
     * name. Anything else is null and fails the write.
     */
    private fun charset(encoding: String): Charset? = when (encoding) {
        "utf16le", "ucs2", "ucs-2", "utf-16le" -> Charsets.UTF_16LE
        "latin1", "utf8", "ascii", "utf-8" -> Charset.forName(encoding)
        else -> null
    }

    private companion object {
        /**
         * as and as+ pass the check and then behave as a and a+, since only the first letter and x
         * are examined.
         */
        val FLAGS = setOf("a", "ax", "a+", "ax+", "as", "as+", "r", "r+", "w", "wx", "w+", "wx+")
        /**
         * Each mode is a type bit ORed with permission bits; 0x1ed is octal 0755 and 0x1a4 is
         * octal 0644.
         */
        const val MODE_DIRECTORY = 0x4000 or 0x1ed
        const val MODE_FILE = 0x8000 or 0x1a4
    }
}
