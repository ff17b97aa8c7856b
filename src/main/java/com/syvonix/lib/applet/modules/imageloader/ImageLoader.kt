/*
 * Loads images from network URLs, base64 strings or local paths, and hands them back as a File,
 * Bitmap or Drawable through the matching callback. The public load picks a private overload by
 * callback type. The Drawable path wraps the Bitmap path. That path checks an in-memory LRU keyed
 * by the URL string, then a disk file named by the URL's MD5, and only then downloads or decodes
 * base64 into that file. BitmapFileCallback sends the new file back through the same disk-decode
 * lambda, so downloaded images also end up in memory. One shared instance comes from get.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.LruCache
import android.webkit.URLUtil
import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.main.DomainCrtCache
import com.syvonix.lib.applet.network.extensions.addDefaultHeaders
import com.syvonix.lib.applet.extensions.setCookieJar
import com.syvonix.lib.applet.extensions.sslSocketCompat
import com.syvonix.lib.applet.utils.BitmapUtils
import com.syvonix.lib.applet.utils.Md5Utils as MD5Utils
import com.syvonix.lib.applet.utils.RemoteFileUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.IOUtil as StreamUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * 带磁盘和内存缓存的图片下载加载工具类
 */
class ImageLoader private constructor(context: Context) {

    /**
     * The constructor parameter shadows this property inside the initializer, so this keeps the
     * application context rather than the caller's context.
     */
    private val context by lazy {
        context.applicationContext
    }

    // 磁盘缓存文件目录
    private val diskCacheDirPath by lazy {
        // Cache files are addressed as this path plus the MD5 name with no separator added, so the
        // returned path must already end in one.
        StorageUtil.getDiskCacheDirPath(this.context)
    }

    // 内存缓存
    internal val memoryCache by lazy {
        // Sized in bytes: sizeOf reports each bitmap's byteCount, so eviction starts once cached
        // pixels exceed the limit below.
        object : LruCache<String, Bitmap>(getMemoryCacheMaxSize()) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }
    }

    private val client by lazy {
        // Built once on first use and shared by all downloads. Timeouts are 100 seconds each, and
        // the header, SSL and cookie helpers are applied before build.
        val builder = OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .writeTimeout(100, TimeUnit.SECONDS)
        builder.addDefaultHeaders(DomainCrtCache.appletHolder.getAppConfig())
        builder.sslSocketCompat()
        builder.setCookieJar()
        builder.build()
    }

    /**
     * Example: a 268435456-byte heap limit (256 MB) gives a cache of 33554432 bytes (32 MB).
     */
    internal fun getMemoryCacheMaxSize() = Runtime.getRuntime().maxMemory().toInt() / 8

    /**
     * 是否有磁盘缓存
     */
    private fun isDiskCached(url: String): Boolean {
        return getDiskCacheFile(url).exists()
    }

    /**
     * 加载图片的通用方法
     *
     * 当[callback]为[FileCallback]，返回[File]
     * 当[callback]为[DrawableCallback]，返回[Drawable]
     * 当[callback]为[BitmapCallback]，返回[Bitmap]
     */
    fun <R> load(url: String?, callback: ImageLoaderCallback<R>) {
        if (url == null || url.isBlank()) {
            callback.onLoadFailure()
        } else {
            // Smart casts choose the overload. If a callback implements more than one of these
            // interfaces, FileCallback wins because it is checked first.
            when (callback) {
                is FileCallback -> {
                    load(url, callback)
                }
                is DrawableCallback -> {
                    load(url, callback)
                }
                is BitmapCallback -> {
                    load(url, callback)
                }
                else -> {

                }
            }
        }
    }

    /**
     * 加载[File]
     */
    private fun load(url: String, callback: FileCallback) {
        if (url.isBlank()) {
            callback.onLoadFailure()
            return
        }

        // 因为url的来源可能是本地路径，所以要分开处理
        val loadFromDisk: (String, () -> Unit) -> Unit = { diskCacheFilePath: String, onDiskCacheNotFound: () -> Unit ->
            val file = File(diskCacheFilePath)
            if (file.exists()) {
                // Existence is the only check here; the file is returned without being read.
                callback.onLoadSuccess(file)
            } else {
                onDiskCacheNotFound()
            }
        }

        // Network and base64 sources are cached under the MD5 of the full url string. A second
        // load of the same url finds the file and skips the download.
        if (URLUtil.isNetworkUrl(url)) {
            // url为网络地址
            loadFromDisk(diskCacheDirPath + getDiskCacheFileName(url)) {
                download(url, callback)
            }
        } else if (RemoteFileUtils.isBase64(url)) {
            // url为base64
            loadFromDisk(diskCacheDirPath + getDiskCacheFileName(url)) {
                // Only the extracted content is passed on, and base64ToFile names its output file
                // from that content.
                base64ToFile(RemoteFileUtils.getBase64Content(url), callback)
            }
        } else {
            // 本地路径
            loadFromDisk(url) {
                // Local paths are never copied into the cache, and a missing file simply fails.
                callback.onLoadFailure()
            }
        }
    }

    /**
     * 加载[Bitmap]
     */
    private fun load(url: String, callback: BitmapCallback) {
        if (url.isBlank()) {
            callback.onLoadFailure()
            return
        }

        // 从内存缓存加载
        val cache = memoryCache.get(url)
        // Memory hits are keyed by the raw url, not its MD5, and return synchronously on the
        // calling thread.
        if (cache != null) {
            // A recycled Bitmap can no longer be drawn, so it is dropped and the load falls
            // through to disk or network.
            if (!cache.isRecycled) {
                callback.onLoadSuccess(cache)
                return
            } else {
                // 移除已被回收的Bitmap
                memoryCache.remove(url)
            }
        }

        // Decodes a disk file and caches it under the original url. The same lambda goes into
        // BitmapFileCallback, so a newly written file is decoded and cached the same way.
        val loadFromDisk: (String, () -> Unit) -> Unit = { diskCacheFilePath: String, onDiskCacheNotFound: () -> Unit ->
            val file = File(diskCacheFilePath)
            if (file.exists()) {
                try {
                    // decodeFile gives null for an unreadable or non-image file. That case and any
                    // thrown exception both end in onLoadFailure.
                    val bitmap = BitmapFactory.decodeFile(diskCacheFilePath)
                    if (bitmap == null) {
                        callback.onLoadFailure()
                    } else {
                        memoryCache.put(url, bitmap)
                        callback.onLoadSuccess(bitmap)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onLoadFailure()
                }
            } else {
                onDiskCacheNotFound()
            }
        }

        if (URLUtil.isNetworkUrl(url)) {
            loadFromDisk(diskCacheDirPath + getDiskCacheFileName(url)) {
                // After the download, BitmapFileCallback calls loadFromDisk with the new file's
                // path. If that file is gone, its fallback reports failure rather than downloading
                // again.
                download(url, BitmapFileCallback(loadFromDisk, callback))
            }
        } else if (RemoteFileUtils.isBase64(url)) {
            // url为base64, 返回File, 文件路径不存在则创建文件, 再base64转file
            loadFromDisk(diskCacheDirPath + getDiskCacheFileName(url)) {
                base64ToFile(RemoteFileUtils.getBase64Content(url), BitmapFileCallback(loadFromDisk, callback))
            }
        } else {
            // Decoded local files are also memory-cached under their path.
            loadFromDisk(url) {
                callback.onLoadFailure()
            }
        }
    }

    /**
     * 加载[Drawable]
     */
    private fun load(url: String, callback: DrawableCallback) {
        // Reuses the whole Bitmap path, caches included, and converts only on success. A null
        // conversion counts as failure.
        load(url, object : BitmapCallback {
            override fun onLoadFailure() {
                callback.onLoadFailure()
            }

            override fun onLoadSuccess(r: Bitmap) {
                val drawable = BitmapUtils.bitmapToDrawable(context, r)
                if (drawable == null) {
                    callback.onLoadFailure()
                } else {
                    callback.onLoadSuccess(drawable)
                }
            }
        })
    }

    @SuppressLint("StaticFieldLeak")
    internal fun base64ToFile(url: String, callback: FileCallback) {
        // doInBackground runs on the shared thread pool, so conversions run in parallel.
        // onPostExecute runs on the main thread, so the callback is delivered there.
        object : AsyncTask<Any?, Any?, File?>() {
            override fun doInBackground(vararg params: Any?): File? {
                // The directory must exist before RemoteFileUtils writes the file into it.
                checkDiskCacheDir()
                return RemoteFileUtils.base64ToFile(url, diskCacheDirPath + getDiskCacheFileName(url))
            }

            override fun onPostExecute(file: File?) {
                if (file == null) {
                    callback.onLoadFailure()
                } else {
                    callback.onLoadSuccess(file)
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Creates the cache directory on demand from the background writers. If it still does not
     * exist afterwards, the following write fails and reports failure on its own path.
     */
    private fun checkDiskCacheDir() {
        val diskCacheDir = File(diskCacheDirPath)
        if (!diskCacheDir.exists()) {
            try {
                diskCacheDir.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 下载到磁盘
     */
    internal fun download(url: String, callback: FileCallback) {
        // OkHttp runs the call on its own worker threads, and both callbacks below fire there, not
        // on the main thread.
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onLoadFailure()
            }

            override fun onResponse(call: Call, response: Response) {
                checkDiskCacheDir()
                val name = getDiskCacheFileName(url)
                // Same MD5-named file the lookups check. FileOutputStream truncates any earlier
                // copy.
                val diskCacheFile = File("$diskCacheDirPath$name")
                var fos: FileOutputStream? = null
                var input: InputStream? = null
                try {
                    input = response.body()!!.byteStream()
                    fos = FileOutputStream(diskCacheFile)
                    val buf = ByteArray(4096)
                    var len: Int
                    // Copies 4096-byte chunks until read returns -1 at end of stream.
                    while (input.read(buf).also { len = it } >= 0) {
                        fos.write(buf, 0, len)
                    }
                    fos.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                    // A partly written file is removed so a later lookup does not treat it as a
                    // cache hit.
                    diskCacheFile.delete()
                } finally {
                    StreamUtils.closeQuietly(input, fos)
                }

                // The body is written before the status is read, so a non-200 body is stored first
                // and then deleted below.
                val statusCode = response.code()
                FinAppTrace.d(TAG, "statusCode : $statusCode")
                if (statusCode == 200) {
                    // After an IOException the file was already deleted, so a 200 response with a
                    // broken body still fails here.
                    if (diskCacheFile.exists()) {
                        callback.onLoadSuccess(diskCacheFile)
                    } else {
                        callback.onLoadFailure()
                    }
                } else {
                    // 错误响应的内容不能留作缓存
                    diskCacheFile.delete()
                    callback.onLoadFailure()
                }
            }
        })
    }

    private fun getDiskCacheFile(url: String): File {
        return File(diskCacheDirPath + MD5Utils.getMD5String(url))
    }

    private fun getDiskCacheFileName(url: String): String {
        // The name is the MD5 string of the url exactly as given, with no extension.
        return MD5Utils.getMD5String(url)
    }

    companion object {
        private const val TAG = "ImageLoader"

        /**
         * Double-checked locking. The volatile read lets later callers skip the lock, and the
         * second null check inside it stops two threads from each creating an instance.
         */
        @Volatile
        private var INSTANCE: ImageLoader? = null
        private val lock = Any()

        fun get(context: Context): ImageLoader {
            return when {
                INSTANCE != null -> INSTANCE!!
                else -> synchronized(lock) {
                    if (INSTANCE == null) {
                        // Only the first caller's context is used; contexts passed later are
                        // ignored.
                        INSTANCE = ImageLoader(context)
                    }
                    INSTANCE!!
                }
            }
        }
    }
}
