package com.syvonix.lib.applet.page.view.webview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * Serves an html page's file input: opens the system chooser and hands the picked files back.
 */
class FinHTMLWebViewFilePicker(private val activity: Activity) {

    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // A chooser still open gets an empty answer first, as the web view expects one per request.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        val intent = fileChooserParams?.createIntent()
            ?: Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        return try {
            activity.startActivityForResult(intent, REQUEST_CODE)
            true
        } catch (e: ActivityNotFoundException) {
            this.filePathCallback = null
            false
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        val callback = filePathCallback ?: return
        filePathCallback = null
        callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
    }

    companion object {
        const val REQUEST_CODE = 0x4649
    }
}
