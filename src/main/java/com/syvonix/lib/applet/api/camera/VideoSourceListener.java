/*
 * Receives the chooseVideo sheet events and turns the picked entry into a
 * PermissionKt.checkPermissions call. Six small function objects are passed to that call, and each
 * holds a back-reference to this listener so it can reach videoApi, callback, event and param. The
 * camera path needs the same param the sheet was built from, because CaptureVideoAction reads its
 * options there.
 */
package com.syvonix.lib.applet.api.camera;

import android.view.MenuItem;

import com.syvonix.lib.applet.StringRes;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.modules.permission.PermissionKt;

import org.json.JSONObject;

/**
 * Handles the source sheet for chooseVideo. Album needs read storage and opens the picker; camera
 * also needs CAMERA and write storage before capturing. Cancel, or a sheet closed without a
 * choice, cancels the call.
 */
class VideoSourceListener implements BottomSheetListener {

    /**
     * Package-private so the action and denial classes in this package can read them through their
     * listener reference.
     */
    final VideoApi videoApi;
    final ICallback callback;
    final String event;
    final JSONObject param;

    VideoSourceListener(VideoApi videoApi, ICallback callback, String event, JSONObject param) {
        this.videoApi = videoApi;
        this.callback = callback;
        this.event = event;
        this.param = param;
    }

    @Override
    public void onSheetShown(BottomSheet bottomSheet, Object o) {

    }

    @Override
    public void onSheetItemSelected(BottomSheet bottomSheet, MenuItem menuItem, Object o) {
        // Items are matched by title text against the same string resources showSourceSheet used,
        // not by id. The cancel entry and any unmatched title fall through to the cancel branch.
        String title = menuItem.getTitle().toString();
        if (videoApi.activity.getString(StringRes.album).equals(title)) {
            // PickVideoAction is handed over together with the two refusal handlers for the album
            // path.
            PermissionKt.checkPermissions(
                    videoApi.activity,
                    new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                    new PickVideoAction(this),
                    null,
                    new PickDeniedCallback(this),
                    new PickAuthDisabledCallback(this)
            );
        } else if (videoApi.activity.getString(StringRes.camera).equals(title)) {
            // The camera path hands over CaptureVideoAction and its own pair of refusal handlers
            // in the same argument order.
            PermissionKt.checkPermissions(
                    videoApi.activity,
                    new String[]{
                            "android.permission.CAMERA",
                            "android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                    },
                    new CaptureVideoAction(this),
                    null,
                    new CaptureDeniedCallback(this),
                    new CaptureAuthDisabledCallback(this)
            );
        } else {
            callback.onCancel();
        }
    }

    @Override
    public void onSheetDismissed(BottomSheet bottomSheet, Object o, int dismissEvent) {
        // Back or a touch outside the sheet
        if (dismissEvent != BottomSheet.DISMISS_EVENT_ITEM_SELECTED) {
            callback.onCancel();
        }
    }
}
