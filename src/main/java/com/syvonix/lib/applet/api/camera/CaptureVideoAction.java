/*
 * Starts the system camera to record a video for chooseVideo. It first creates the output file and
 * Uri in one of three ways, depending on the Android version. It stores them in
 * videoApi.pendingFile, which VideoApi.onActivityResult reads once the camera returns. It then
 * launches the capture intent with the caller's options.
 */
package com.syvonix.lib.applet.api.camera;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.syvonix.lib.applet.model.FileInfo;
import com.syvonix.lib.applet.utils.FileUtil;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

class CaptureVideoAction implements Function0<Unit> {

    final VideoSourceListener listener;

    CaptureVideoAction(VideoSourceListener listener) {
        this.listener = listener;
    }

    @Override
    public Unit invoke() {
        Uri uri;
        // From Android Q a MediaStore entry created by FileUtil.createMediaUri is the target. The
        // file name is the current time in milliseconds plus ".mp4", so captures a millisecond or
        // more apart get different names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = FileUtil.createMediaUri(
                    listener.videoApi.activity,
                    System.currentTimeMillis() + ".mp4",
                    "video/mp4"
            );
            listener.videoApi.pendingFile = new FileInfo(
                    uri,
                    FileUtil.getPathFromUri(listener.videoApi.activity, uri)
            );
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File file = FileUtil.createFile(System.currentTimeMillis() + ".mp4");
            uri = FileUtil.getUriForFile(listener.videoApi.activity, file);
            listener.videoApi.pendingFile = new FileInfo(
                    uri,
                    file.getAbsolutePath()
            );
        } else {
            File file = FileUtil.createFile(System.currentTimeMillis() + ".mp4");
            uri = Uri.fromFile(file);
            listener.videoApi.pendingFile = new FileInfo(
                    uri,
                    file.getAbsolutePath()
            );
        }

        // Options default to the back camera and a 60-second limit. For example,
        // {"camera":"front","maxDuration":15} gives facing 1 and a limit of 15. Any value other
        // than "front" selects facing 0.
        String camera = listener.param.optString("camera", "back");
        int maxDuration = listener.param.optInt("maxDuration", 60);
        // EXTRA_VIDEO_QUALITY 0 asks for low quality. CAMERA_FACING is not a standard MediaStore
        // extra, so camera apps may ignore it.
        Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration)
                .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
                .putExtra("android.intent.extras.CAMERA_FACING", "front".equals(camera) ? 1 : 0);
        // The result comes back to VideoApi.onActivityResult under REQUEST_CODE_CAPTURE_VIDEO.
        // There it is read through pendingFile, not through the returned intent.
        listener.videoApi.activity.startActivityForResult(captureIntent, VideoApi.REQUEST_CODE_CAPTURE_VIDEO);
        return null;
    }

}
