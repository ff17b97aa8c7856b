package com.syvonix.lib.applet.api.camera

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.webkit.MimeTypeMap

import com.syvonix.lib.applet.StringRes
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.extensions.compressImageToTargetSize
import com.syvonix.lib.applet.extensions.getFileExtension
import com.syvonix.lib.applet.extensions.isEmpty
import com.syvonix.lib.applet.extensions.toBase64
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.Md5Utils
import com.syvonix.lib.applet.utils.RemoteFileUtils

import java.io.File
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds per-request state between chooseImage and onActivityResult, so only one image pick should
 * be in progress at a time per instance.
 */
internal class ImageModuleHandler(
    private val mActivity: Activity,
    private val mApiListener: ApiListener
) {

    /**
     * One worker thread runs every assembleResult call, so file copies and compression stay off
     * the UI thread and run one batch at a time in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set by the camera branch of chooseImage before the capture intent starts;
     * REQ_CODE_TAKE_PHOTO reads it back, since the camera writes to this location rather than
     * returning data.
     */
    private var selectedFile: FileInfo? = null
    /**
     * Set by chooseImage from sizeType; assembleResult shrinks each copied file only when this is
     * true.
     */
    private var compressImage: Boolean = false
    /**
     * Upper bound on how many picked files assembleResult reports; 0 or a negative value means no
     * limit.
     */
    private var maxCount: Int = 0

    /**
     * Recompresses the file in place: source and destination are the same path, so the returned
     * File is the same object, now holding the smaller data.
     */
    private fun compressFile(file: File): File {

        val fileName = file.name
        val extension = fileName.getFileExtension()

        // Only a png extension keeps PNG format; every other extension, including jpeg, webp or
        // none, is re-encoded as JPEG toward the IMG_MAX_SIZE target.
        if (extension == "png" || extension == "PNG") {
            compressImageToTargetSize(
                file.absolutePath,
                file.absolutePath,
                Bitmap.CompressFormat.PNG,
                IMG_MAX_SIZE
            )
        } else {
            compressImageToTargetSize(
                file.absolutePath,
                file.absolutePath,
                Bitmap.CompressFormat.JPEG,
                IMG_MAX_SIZE
            )
        }

        return file
    }

    /**
     * Checks that path resolves to a location under base after ".." and symlinks are resolved. For
     * example, base "/src" and path "/src/../x.png" become "/x.png", which does not start with
     * "/src/", so the result is false.
     */
    private fun isInsideFolder(base: String, path: String): Boolean {
        return try {
            val basePath = File(base).canonicalFile.path.let {
                // The trailing separator stops a sibling folder that shares the prefix, such as
                // "/srcOld", from matching base "/src".
                if (it.endsWith(File.separator)) it else it + File.separator
            }
            val targetPath = File(path).canonicalFile.path
            targetPath.startsWith(basePath)
        } catch (e: Exception) {
            // Any failure to resolve either path counts as outside the folder, so the caller
            // rejects the request.
            false
        }
    }

    private val contentResolver: ContentResolver by lazy {
        this@ImageModuleHandler.mActivity.contentResolver
    }

    /**
     * Runs on the executor. It turns picked files into the JSON result with parallel tempFilePaths
     * and tempFiles arrays and posts success or failure to the UI thread, because callbacks are
     * expected there.
     */
    private fun assembleResult(list: List<FileInfo?>, callback: ICallback) {
        val tempFilePaths = JSONArray()
        val tempFiles = JSONArray()

        try {
            // Trims to the first maxCount entries, because the picker can return more images than
            // the applet asked for. For example, count 3 with 5 picks keeps the first 3.
            val list = if (maxCount > 0) {
                list.take(maxCount)
            } else {
                list
            }

            list.forEach {
                if (it == null) {
                    return@forEach
                }
                val uri = it.uri
                val path = it.path
                // Entries without a Uri or a usable path are skipped silently, so the result
                // arrays can be shorter than the picked list.
                if (uri == null || path.isNullOrBlank()) {
                    return@forEach
                }

                val file = JSONObject()

                // The temp name is derived from the source path, so picking the same image again
                // gives the same name and overwrites the earlier copy. The original extension is
                // kept so later code can tell the format.
                val fileName = "tmp_${Md5Utils.md5("chooseImage_$path")}${
                    FileUtil.getDotExtension(path)
                }"

                val destFile = File(
                    mApiListener.getAppConfig().getMiniAppTempPath(mActivity),
                    fileName
                )
                val result : Boolean
                // From API 29, scoped storage may block direct file paths, so the copy reads
                // through the content resolver. Older versions copy from the resolved path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    result = FileUtil.copyStreamToFile(
                        contentResolver.openInputStream(uri),
                        destFile.absolutePath
                    )
                } else {
                    result = FileUtil.copyFile(path, destFile.absolutePath)
                }
                if (result) {

                    val size = destFile.length()
                    FinAppTrace.d(
                        TAG,
                        "handleResult compressWhenChooseImage : $compressImage"
                    )
                    // When compression runs, destFile itself is overwritten, so compressFile and
                    // destFile refer to the same file and the reported size is the compressed
                    // size.
                    val compressFile =
                        if (compressImage) compressFile(destFile) else destFile
                    val compressSize = compressFile.length()

                    FinAppTrace.d(
                        TAG,
                        "result: " +
                                "file:${destFile.absolutePath} " +
                                "dstFile:${compressFile.absolutePath}"
                    )

                    FinAppTrace.d(TAG, "result: size:$size dstSize:$compressSize")

                    FinAppTrace.d(TAG, "handleResult tempFilePaths1=$tempFilePaths destFile=$destFile")
                    tempFilePaths.put("finfile://" + compressFile.name)
                    FinAppTrace.d(TAG, "handleResult tempFilePaths2=$tempFilePaths")
                    file.put("path", "finfile://" + compressFile.name)
                    file.put("size", FileUtil.getFileSize(compressFile.absolutePath))
                } else {
                    // If the copy failed, the original device path is returned with a file: prefix
                    // instead of a temp copy, and it is never compressed.
                    tempFilePaths.put("file:" + path)
                    file.put("path", "file:" + path)
                    file.put("size", FileUtil.getFileSize(path))
                }

                tempFiles.put(file)
            }
            val resultData = JSONObject()
            resultData.put("tempFilePaths", tempFilePaths)
            resultData.put("tempFiles", tempFiles)
            Log.v("ImageModuleHandler", "resultData=$resultData")
            mActivity.runOnUiThread {
                callback.onSuccess(resultData)
            }
        } catch (e: Exception) {
            FinAppTrace.e(TAG, "chooseImage assemble result exception!")
            mActivity.runOnUiThread {
                callback.onFail()
            }
        }
    }


    /**
     * Expects the request codes that chooseImage passed to startActivityForResult. Any non-OK
     * result, including a user backing out of the picker, is reported as cancel before the request
     * code is checked.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel()
            return
        }
        when (requestCode) {
            REQ_CODE_CHOOSE_IMAGE -> {

                val fileInfoList: List<FileInfo?>
                if (data == null) {
                    callback.onFail()
                    return
                }

                val clipData = data.clipData
                // A single pick arrives in data.data with no clipData. Multiple picks, allowed
                // when maxCount > 1, arrive as clipData items, each resolved to a path here on the
                // calling thread.
                if (clipData == null) {
                    val path = FileUtil.getFilePathFromUri(mActivity, data.data)
                    fileInfoList = listOf(FileInfo(data.data, path))
                } else {
                    fileInfoList = mutableListOf<FileInfo>().apply {
                        val count = clipData.itemCount
                        for (i in 0 until count) {
                            val uri = clipData.getItemAt(i).uri
                            val path = FileUtil.getFilePathFromUri(mActivity, uri)
                            add(FileInfo(uri, path))
                        }
                    }
                }

                executor.execute {
                    assembleResult(
                        fileInfoList,
                        callback
                    )
                }

            }
            REQ_CODE_TAKE_PHOTO -> {
                // Null when no camera capture was started by this instance, so there is no known
                // output location to read.
                if (selectedFile == null) {
                    callback.onFail()
                    return
                }

                executor.execute {
                    assembleResult(listOf(selectedFile), callback)
                }

            }
            else -> {
                callback.onCancel()
            }
        }
    }

    /**
     * 选择图片
     */
    fun chooseImage(event: String, param: JSONObject, callback: ICallback) {
        // Expects a non-empty sourceType array such as ["album","camera"]; a missing or empty
        // array fails at once without showing the sheet.
        val sourceType = param.optJSONArray("sourceType")
        if (sourceType == null) {
            callback.onFail()
            return
        }
        val sourceTypeLength = sourceType.length()
        if (sourceTypeLength < 1) {
            callback.onFail()
            return
        }
        val items = mutableListOf<MenuItem>()
        // Each menu item's id is its index in sourceType. Unknown types add no item, so those ids
        // are unused.
        for (i in 0 until sourceTypeLength) {
            val type = sourceType.optString(i)
            if ("album" == type) {
                items.add(
                    BottomSheetMenuItem(
                        mActivity, i,
                        mActivity.getString(StringRes.ChooseFromAlbum), null
                    )
                )
            } else if ("camera" == type) {
                items.add(
                    BottomSheetMenuItem(
                        mActivity, i,
                        mActivity.getString(StringRes.ChooseFromCamera), null
                    )
                )
            }
        }
        // The Cancel item uses sourceTypeLength as its id, one past the last source index, so it
        // cannot clash with a source item.
        items.add(
            BottomSheetMenuItem(
                mActivity, sourceTypeLength,
                mActivity.getString(StringRes.Cancel), null
            )
        )

        val sizeType = param.optJSONArray("sizeType")
        // Compression is skipped only when sizeType is exactly ["original"]. For example,
        // ["original","compressed"] or a missing sizeType both turn compression on.
        compressImage = if (sizeType != null
            && sizeType.length() == 1
            && sizeType[0] == "original"
        ) {
            false
        } else {
            true
        }

        // Defaults to 9 when count is absent. Values above 1 enable multi-select in the album
        // picker, and assembleResult trims to this many.
        maxCount = param.optInt("count", 9)

        BottomSheet.Builder(mActivity)
            .setMenuItems(items)
            .setListener(object : BottomSheetListener {
                override fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, `object`: Any?) {
                    // The chosen action is found by comparing the item title with the localized
                    // strings, not by item id, so any two items with the same title act the same.
                    val title = menuItem.title.toString()
                    if (mActivity.getString(StringRes.ChooseFromAlbum) == title) {
                        checkPermissions(
                            mActivity,
                            arrayOf(
                                "android.permission.READ_EXTERNAL_STORAGE",
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            ),
                            onAllow = {
                                //跳转到相册
                                val intent = Intent(Intent.ACTION_GET_CONTENT)
                                intent.type = "image/*"
                                intent.putExtra(
                                    Intent.EXTRA_MIME_TYPES,
                                    arrayOf("image/*")
                                ).putExtra(
                                    Intent.EXTRA_ALLOW_MULTIPLE,
                                    maxCount > 1
                                )
                                mActivity.startActivityForResult(intent, REQ_CODE_CHOOSE_IMAGE)
                            },
                            onDeny = {
                                callback.unauthorized(event, it)
                            },
                            onDisableAuthorized = {
                                callback.disableAuthorized(event)
                            }
                        )

                    } else if (mActivity.getString(StringRes.ChooseFromCamera) == title) {
                        checkPermissions(
                            mActivity,
                            arrayOf(
                                "android.permission.CAMERA",
                                "android.permission.READ_EXTERNAL_STORAGE",
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            ),
                            onAllow = {
                                //拍照
                                val uri: Uri? = when {
                                    // From API 29 the camera writes to a MediaStore Uri. The path
                                    // is looked up from that Uri so assembleResult has both
                                    // values.
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                                        val outputUri: Uri = FileUtil.getUriImageQ(
                                            mActivity,
                                            "${System.currentTimeMillis()}.jpg",
                                            "image/jpg"
                                        )
                                        val path = FileUtil.getFilePathFromUri(mActivity, outputUri)
                                        selectedFile = FileInfo(outputUri, path)
                                        outputUri
                                    }
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                                        val file = FileUtil.createImageFile(
                                            "${System.currentTimeMillis()}.jpg"
                                        )
                                        val outputUri: Uri =
                                            FileUtil.toContentUri(mActivity, file)
                                        selectedFile =
                                            FileInfo(outputUri, file.absolutePath)
                                        outputUri
                                    }
                                    else -> {
                                        val file = FileUtil.createImageFile(
                                            "${System.currentTimeMillis()}.jpg"
                                        )
                                        val outputUri: Uri = Uri.fromFile(file)
                                        selectedFile =
                                            FileInfo(outputUri, file.absolutePath)
                                        outputUri
                                    }

                                }
                                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                                mActivity.startActivityForResult(intent, REQ_CODE_TAKE_PHOTO)
                            },
                            onDeny = {
                                callback.unauthorized(event, it)
                            },
                            onDisableAuthorized = {
                                callback.disableAuthorized(event)
                            }
                        )
                    } else {
                        // The Cancel item
                        callback.onCancel()
                    }
                }

                override fun onSheetShown(bottomSheet: BottomSheet, `object`: Any?) {
                }

                // Dismissal after an item tap has its own handling in onSheetItemSelected, so
                // cancel is reported here only for other kinds of dismissal, and the callback does
                // not fire twice.
                override fun onSheetDismissed(
                    bottomSheet: BottomSheet,
                    `object`: Any?,
                    dismissEvent: Int
                ) {
                    // Back or a touch outside the sheet cancels the choice
                    if (dismissEvent != BottomSheet.DISMISS_EVENT_ITEM_SELECTED) {
                        callback.onCancel()
                    }
                }
            }).show()
    }

    fun compressImage(param: JSONObject, callback: ICallback) {
        val src = param.optString("src")
        if (src.isNullOrBlank()) {
            callback.onFail()
            return
        }

        val extension = src.getFileExtension()
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        // The type is judged only from the extension of src. For example, "a.txt" or a name with
        // no extension fails before any file is opened.
        if (mimeType?.startsWith("image/") != true) {
            callback.onFail()
            return
        }

        val appConfig = mApiListener.getAppConfig()
        val srcPath = when {
            src.startsWith("finfile://usr/") ->
                appConfig.getUserDataFileAbsolutePath(mActivity, src)
            src.startsWith("finfile://") ->
                appConfig.getFinFileAbsolutePath(mActivity, src)
            else -> {
                val sourcePath = appConfig.getMiniAppSourcePath(mActivity)
                // Other paths are treated as relative to the applet's source folder. A leading "/"
                // is dropped so "/img/a.png" and "img/a.png" resolve the same way.
                val path = sourcePath + src.removePrefix("/")
                // Rejects paths such as "../x.png" that resolve outside the source folder.
                if (!isInsideFolder(sourcePath, path)) {
                    callback.onFail()
                    return
                }
                path
            }
        }

        // The name is derived from the resolved source path, so compressing the same image again
        // overwrites the previous output.
        val fileName = "tmp_${Md5Utils.md5("compressImage_$srcPath")}.$extension"
        val dstFile = File(mApiListener.getAppConfig().getMiniAppTempPath(mActivity), fileName)
        val compressed = if (extension == "png" || extension == "PNG") {
            // PNG ignores quality and is reduced by a sample size of 2 instead, which scales each
            // dimension down by that factor.
            FileUtil.compressImageWithSampleSize(
                srcPath,
                dstFile.absolutePath,
                Bitmap.CompressFormat.PNG,
                2
            )
        } else {
            // JPEG quality comes from the request, with 80 when absent. For example, quality 50 is
            // passed straight to FileUtil.compressImage.
            val quality = param.optInt("quality", 80)
            FileUtil.compressImage(
                srcPath,
                dstFile.absolutePath,
                Bitmap.CompressFormat.JPEG,
                quality
            )
        }
        if (!compressed) {
            callback.onFail()
            return
        }
        callback.onSuccess(JSONObject().put("tempFilePath", "finfile://$fileName"))
    }

    /**
     * Copies an applet image into the public DCIM/Camera folder. The work is wrapped in a lambda
     * so that it runs only after storage permissions are granted.
     */
    fun saveImage(event: String, param: JSONObject, callback: ICallback) {
        val action = action@{
            if (param.isEmpty()) {
                callback.onFail()
                return@action
            }
            val filePath = param.optString("filePath")
            if (filePath.isNullOrBlank()) {
                callback.onFail()
                return@action
            }

            val srcFile = mApiListener.getAppConfig().getLocalFile(mActivity, filePath)
            if (!srcFile.exists()) {
                callback.onFail()
                return@action
            }

            // The type is read from the resolved file's Uri, not from the filePath string, and
            // anything other than an image/ type fails.
            val mimeType =
                FileUtil.getMimeType(mActivity, Uri.fromFile(srcFile))
            if (mimeType.isNullOrBlank() || !mimeType.startsWith("image/")) {
                callback.onFail()
                return@action
            }

            val dstFolder =
                File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM
                    ),
                    "/Camera"
                )
            // The folder is created if missing; the result of mkdirs is not checked, so a failure
            // shows up later in saveImageToAlbum.
            if (!dstFolder.exists()) {
                dstFolder.mkdirs()
            }

            // A millisecond timestamp plus the source extension, such as "1700000000000.png",
            // keeps repeated saves from sharing a name.
            val dstFileName =
                "${System.currentTimeMillis()}${FileUtil.getDotExtension(filePath)}"

            val result = FileUtil.saveImageToAlbum(
                mActivity,
                srcFile,
                dstFolder,
                dstFileName,
                mimeType
            )
            if (result) {
                callback.onSuccess(null)
            } else {
                callback.onFail()
            }
        }
        checkPermissions(mActivity,
            arrayOf(
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
            ),
            onAllow = {
                action.invoke()
            },
            onDeny = {
                callback.unauthorized(event, it)
            },
            onDisableAuthorized = {
                callback.disableAuthorized(event)
            }
        )
    }

    /**
     * Returns the whole image as a base64 data URI under localData. A missing file fails with an
     * errMsg that includes the requested path.
     */
    fun getImageInfo(param: JSONObject, callback: ICallback) {
        val path = param.optString("path")
        if (path.isNullOrBlank()) {
            callback.onFail()
            return
        }

        val file = mApiListener.getAppConfig().getLocalFile(mActivity, path)
        if (!file.exists()) {
            callback.onFail(JSONObject().put("errMsg", "图片不存在, path:$path"))
            return
        }

        var extension = path.getFileExtension()
        if (extension.isNullOrBlank()) {
            extension = "*"
        }
        callback.onSuccess(
            JSONObject().put(
                "localData",
                "data:image/$extension;base64,${file.toBase64()}"
            )
        )
    }

    /**
     * Opens the media viewer for image URLs and reports success as soon as the viewer is started.
     * Remote images are downloaded first, on the calling thread.
     */
    fun previewImage(param: JSONObject, callback: ICallback) {
        val current = param.optString("current", "")
        val urls = param.optJSONArray("urls")
        if (urls == null || urls.length() == 0) {
            FinAppTrace.w(TAG, "urls is null")
            callback.onFail()
            return
        }
        val showmenu = param.optBoolean("showmenu", true)
        var currentIndex = 0

        val filePathUrls = urls.run {
            val list = mutableListOf<String?>()
            for (i in 0 until length()) {
                val uriString = optString(i)
                // Blank entries are skipped without adding to the list, while currentIndex records
                // the position in the original urls array.
                if (TextUtils.isEmpty(uriString))
                    continue
                // When several entries equal current, the last match wins; with no match the
                // viewer opens at index 0.
                if (uriString == current) {
                    currentIndex = i
                }
                val fileUrl: String? = when {
                    uriString.startsWith("finfile://usr/") ->
                        mApiListener.getAppConfig()
                            .getLocalFileAbsolutePath(mActivity, uriString)
                    uriString.startsWith("finfile://") ->
                        mApiListener.getAppConfig()
                            .getFinFileAbsolutePath(mActivity, uriString)
                    RemoteFileUtils.isRemote(uriString) -> {
                        // The remote file name comes from the URL, so previewing the same URL
                        // again reuses the same temp name.
                        val localImageFileName =
                            "tmp_${Md5Utils.md5("previewImage_$uriString")}"

                        val tempFilePath =
                            mApiListener.getAppConfig()
                                .getMiniAppTempPath(mActivity) + localImageFileName
                        // A failed download yields null, which is still added, so the viewer
                        // receives an entry without a usable path.
                        RemoteFileUtils.downloadFile(
                            RemoteFileUtils.normalizeUrl(uriString),
                            tempFilePath
                        )?.absolutePath
                    }
                    else -> uriString
                }
                list.add(fileUrl)

            }
            list
        }

        val mediaViewerDataList = mutableListOf<MediaViewerData>()
        filePathUrls.forEach { url ->
            mediaViewerDataList.add(MediaViewerData(1, url, showmenu))
        }
        val path: String = mApiListener.getAppConfig().getMiniAppStorePath(mActivity)
        MediaViewerActivity.start(
            mActivity,
            mediaViewerDataList,
            currentIndex,
            null,
            path
        )
        callback.onSuccess(null)
    }

    /**
     * Like previewImage but takes objects with url, type and poster, and uses current as a numeric
     * index rather than a URL to match.
     */
    fun previewMedia(param: JSONObject, callback: ICallback) {
        val sources = param.optJSONArray("sources")
        if (sources == null) {
            callback.onFail()
            return
        }
        val length = sources.length()
        if (length < 1) {
            callback.onFail()
            return
        }
        val showmenu = param.optBoolean("showmenu", true)
        val currentIndex = param.optInt("current")
        val mediaViewerDataList = mutableListOf<MediaViewerData>()
        for (i in 0 until length) {
            // Entries that are not JSON objects are skipped, which shifts later items down
            // relative to the current index.
            val sourcesData = sources[i] as? JSONObject ?: continue
            var url = sourcesData.optString("url")
            val type = sourcesData.optString("type", "image")
            val poster = sourcesData.optString("poster")
            url = when {
                url.startsWith("finfile://usr/") ->
                    mApiListener.getAppConfig()
                        .getLocalFileAbsolutePath(mActivity, url)
                url.startsWith("finfile://") ->
                    mApiListener.getAppConfig()
                        .getFinFileAbsolutePath(mActivity, url)
                RemoteFileUtils.isRemote(url) -> {
                    val localImgName =
                        "tmp_${Md5Utils.md5("previewMedia_$url")}"

                    val localFilePath =
                        mApiListener.getAppConfig()
                            .getMiniAppTempPath(mActivity) + localImgName

                    // Unlike previewImage, a failed download gives an empty string rather than
                    // null.
                    RemoteFileUtils.downloadFile(
                        RemoteFileUtils.normalizeUrl(url),
                        localFilePath
                    )?.absolutePath ?: ""
                }
                else -> url
            }
            mediaViewerDataList.add(
                MediaViewerData(
                    if (type == "image") 1 else 2,
                    url, poster, showmenu
                )
            )
        }
        val path: String = mApiListener.getAppConfig().getMiniAppStorePath(mActivity)
        MediaViewerActivity.start(
            mActivity,
            mediaViewerDataList,
            currentIndex,
            null,
            path
        )
        callback.onSuccess(null)
    }

}

private const val TAG = "ImageModuleHandler"

/**
 * Both request codes must match the values onActivityResult checks, since chooseImage starts its
 * activities with them.
 */
internal const val REQ_CODE_CHOOSE_IMAGE = 1017

internal const val REQ_CODE_TAKE_PHOTO = 1018

// 512 KB
private const val IMG_MAX_SIZE = 524288L
