package com.syvonix.lib.applet.ipc;

import android.graphics.Bitmap;

/** Receives the capture of the applet's current page. */
interface PictureCallback {
    void onResult(in Bitmap bitmap);
}
