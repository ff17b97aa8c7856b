/*
 * Opens the system document picker limited to video types for chooseVideo. The chosen item returns
 * to VideoApi.onActivityResult under REQUEST_CODE_CHOOSE_VIDEO.
 */
package com.syvonix.lib.applet.api.camera;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

class PickVideoAction implements Function0<Unit> {

    final VideoSourceListener listener;

    PickVideoAction(VideoSourceListener listener) {
        this.listener = listener;
    }

    @Override
    public Unit invoke() {
        String[] mimeTypes = new String[]{"video/*"};
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        // Only one video is requested. VideoApi still accepts the selection either as ClipData or
        // as getData().
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        listener.videoApi.activity.startActivityForResult(intent, VideoApi.REQUEST_CODE_CHOOSE_VIDEO);
        return null;
    }
}
