/*
 * Routes file-system calls from the applet bridge to one of two handlers. Path-based work goes to
 * FileModuleHandler: saved files, reading and writing, directories, zip files and choosing or
 * opening documents. open/close, stat/fstat, truncate/ftruncate and read/write go to
 * FileDescriptorHandler. Asynchronous calls come through invoke and are answered through an
 * ICallback, while the Sync variants come through invokeSync, which returns the handler's result
 * directly. Each call is logged through FinAppTrace before dispatch, and activity results are
 * forwarded only to the path handler.
 */
package com.syvonix.lib.applet.api.file

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.api.ApiHandler
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class FileModule(context: Context, apiListener: ApiListener) : ApiHandler(context) {

    /**
     * This handler alone gets a reference to this module as well as the listener, and it is the
     * one onActivityResult forwards to.
     */
    private val pathHandler = FileModuleHandler(context, this, apiListener)

    /**
     * Serves every descriptor-style event in both its async and Sync form; it receives neither a
     * module reference nor activity results.
     */
    private val descriptorHandler = FileDescriptorHandler(context, apiListener)

    /**
     * Holds async names and their Sync twins together; a name listed here with no branch in invoke
     * or invokeSync reaches that method's else case, which answers onFail or null.
     */
    override fun apis(): Array<String> = arrayOf(
        "saveFile",
        "removeSavedFile",
        "getFileInfo",
        "getSavedFileList",
        "getSavedFileInfo",
        "openDocument",
        "chooseMessageFile",
        "fileToBase64",
        "writeFileSync",
        "writeFile",
        "readFileSync",
        "readFile",
        "access",
        "accessSync",
        "appendFile",
        "appendFileSync",
        "mkdir",
        "mkdirSync",
        "rmdir",
        "rmdirSync",
        "rename",
        "renameSync",
        "copyFile",
        "copyFileSync",
        "readdir",
        "readdirSync",
        "readZipEntry",
        "saveFileSync",
        "unlink",
        "unlinkSync",
        "unzip",
        "open",
        "openSync",
        "close",
        "closeSync",
        "stat",
        "statSync",
        "fstat",
        "fstatSync",
        "truncate",
        "truncateSync",
        "ftruncate",
        "ftruncateSync",
        "write",
        "writeSync",
        "read",
        "readSync"
    )

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // Base handling runs first, then the path handler sees the same request code, data and
        // callback; the descriptor handler is never told of activity results.
        super.onActivityResult(requestCode, resultCode, data, callback)
        pathHandler.onActivityResult(requestCode, resultCode, data, callback)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // The whole param object is logged, whatever it holds, before any branch is chosen.
        FinAppTrace.d("FileModule", "invoke(async) event=$event param=$param")
        when (event) {
            "saveFile" -> {
                // saveFile, chooseMessageFile and the later path operations also receive the event
                // name; removeSavedFile, getFileInfo, getSavedFileInfo, openDocument and
                // fileToBase64 pass only param and callback, and getSavedFileList takes only the
                // callback.
                pathHandler.saveFile(event, param, callback)
            }
            "removeSavedFile" -> {
                pathHandler.removeSavedFile(param, callback)
            }
            "getFileInfo" -> {
                pathHandler.getFileInfo(param, callback)
            }
            "getSavedFileList" -> {
                pathHandler.getSavedFileList(callback)
            }
            "getSavedFileInfo" -> {
                pathHandler.getSavedFileInfo(param, callback)
            }
            "openDocument" -> {
                pathHandler.openDocument(param, callback)
            }
            "chooseMessageFile" -> {
                // Here and in a few later branches the event name and the handler method name
                // differ, so search by event string when tracing a call.
                pathHandler.chooseFile(event, param, callback)
            }
            "fileToBase64" -> {
                pathHandler.getFileContent(param, callback)
            }
            "writeFile" -> {
                pathHandler.writeFile(event, param, callback)
            }
            "readFile" -> {
                pathHandler.readFile(event, param, callback)
            }
            "access" -> {
                pathHandler.access(event, param, callback)
            }
            "appendFile" -> {
                pathHandler.appendFile(event, param, callback)
            }
            "mkdir" -> {
                pathHandler.makeDir(event, param, callback)
            }
            "rmdir" -> {
                pathHandler.removeDir(event, param, callback)
            }
            "rename" -> {
                pathHandler.renameFile(event, param, callback)
            }
            "copyFile" -> {
                pathHandler.copyFile(event, param, callback)
            }
            "readdir" -> {
                pathHandler.readDir(event, param, callback)
            }
            "readZipEntry" -> {
                pathHandler.readZipFile(event, param, callback)
            }
            "unlink" -> {
                pathHandler.removeFile(event, param, callback)
            }
            "unzip" -> {
                pathHandler.unzipFile(event, param, callback)
            }
            "open" -> {
                // From here on every branch uses descriptorHandler, including stat and truncate as
                // well as their f-prefixed forms.
                descriptorHandler.open(event, param, callback)
            }
            "close" -> {
                descriptorHandler.close(event, param, callback)
            }
            "stat" -> {
                descriptorHandler.stat(event, param, callback)
            }
            "fstat" -> {
                descriptorHandler.fstat(event, param, callback)
            }
            "truncate" -> {
                descriptorHandler.truncate(event, param, callback)
            }
            "ftruncate" -> {
                descriptorHandler.ftruncate(event, param, callback)
            }
            "write" -> {
                descriptorHandler.write(event, param, callback)
            }
            "read" -> {
                descriptorHandler.read(event, param, callback)
            }
            else -> {
                // Unknown names fail with a bare onFail; a Sync name sent here, such as
                // "readFileSync", also lands in this branch because invoke has no Sync cases.
                callback.onFail()
            }
        }
    }

    override fun invokeSync(event: String, param: JSONObject): String? {
        FinAppTrace.d("FileModule", "invoke(sync) event=$event param=$param")
        // Each branch's value becomes the return value, so every sync handler method used here
        // must yield a String or null.
        return when (event) {
            "readFileSync" -> {
                // Sync handlers receive the Sync event name unchanged, e.g. "readFileSync" rather
                // than "readFile".
                pathHandler.readFileSync(event, param)
            }
            "writeFileSync" -> {
                pathHandler.writeFileSync(event, param)
            }
            "accessSync" -> {
                pathHandler.accessSync(event, param)
            }
            "appendFileSync" -> {
                pathHandler.appendFileSync(event, param)
            }
            "mkdirSync" -> {
                pathHandler.mkdirSync(event, param)
            }
            "rmdirSync" -> {
                pathHandler.removeDirSync(event, param)
            }
            "renameSync" -> {
                pathHandler.renameFileSync(event, param)
            }
            "copyFileSync" -> {
                pathHandler.copyFileSync(event, param)
            }
            "readdirSync" -> {
                pathHandler.readDirSync(event, param)
            }
            "saveFileSync" -> {
                pathHandler.saveFileSync(event, param)
            }
            "unlinkSync" -> {
                pathHandler.removeFileSync(event, param)
            }
            "openSync" -> {
                descriptorHandler.openSync(event, param)
            }
            "closeSync" -> {
                descriptorHandler.closeSync(event, param)
            }
            "statSync" -> {
                descriptorHandler.statSync(event, param)
            }
            "fstatSync" -> {
                descriptorHandler.fstatSync(event, param)
            }
            "truncateSync" -> {
                descriptorHandler.truncateSync(event, param)
            }
            "ftruncateSync" -> {
                descriptorHandler.ftruncateSync(event, param)
            }
            "writeSync" -> {
                descriptorHandler.writeSync(event, param)
            }
            "readSync" -> {
                descriptorHandler.readSync(event, param)
            }
            else -> {
                // Unknown names and async-only names such as "readFile" return null, the same
                // result a handler gives when it returns null itself.
                null
            }
        }
    }

}
