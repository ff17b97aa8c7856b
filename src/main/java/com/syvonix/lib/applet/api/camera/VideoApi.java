package com.syvonix.lib.applet.api.camera;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;

import com.syvonix.lib.applet.StringRes;
import com.syvonix.lib.applet.api.ApiListener;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet;
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem;
import com.syvonix.lib.applet.extensions.JsonUtilsKt;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.DomainCrtCache;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.FileInfo;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData;
import com.syvonix.lib.applet.modules.permission.PermissionKt;
import com.syvonix.lib.applet.page.PageInstance;
import com.syvonix.lib.applet.utils.FileUtil;
import com.syvonix.lib.applet.utils.Md5Utils;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;

/******************************
 * 视频拍摄、选取及预览模块
 ******************************/
public class VideoApi extends BaseApi {

    /**
     * Request codes let onActivityResult tell a picker result from a camera result. They are
     * package-private so PickVideoAction and CaptureVideoAction can launch with them.
     */
    static final int REQUEST_CODE_CHOOSE_VIDEO = 1019;
    static final int REQUEST_CODE_CAPTURE_VIDEO = 1020;

    private ContentResolver resolver;
    /**
     * One retriever is reused for every extraction. It is only used inside extractVideoInfo, which
     * runs only on the single-thread executor, so its setDataSource calls never overlap.
     */
    private MediaMetadataRetriever retriever;
    /**
     * The single worker thread runs extractions one at a time in the order the results arrived.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    Activity activity;
    /**
     * Set by CaptureVideoAction just before the camera starts. onActivityResult reads it for
     * REQUEST_CODE_CAPTURE_VIDEO, because the captured file is located from this value and not
     * from the returned intent.
     */
    FileInfo pendingFile;
    private ApiListener apiContext;

    public VideoApi(Activity activity, ApiListener apiContext) {
        super(activity);
        this.activity = activity;
        resolver = activity.getContentResolver();
        this.apiContext = apiContext;
        retriever = new MediaMetadataRetriever();
    }

    @Override
    public String[] apis() {
        // These names are the events this module accepts. invoke matches them by exact string.
        return new String[]{"chooseVideo", "previewVideo", "saveVideoToPhotosAlbum"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        FinAppTrace.d("VideoModule", "invoke event=" + event + " param=" + param);
        if ("chooseVideo".equals(event)) {
            showSourceSheet(event, param, callback);
        } else if ("previewVideo".equals(event)) {
            previewVideo(param, callback);
        } else if ("saveVideoToPhotosAlbum".equals(event)) {
            // Saving is gated twice. The applet scope is checked here, and storage permissions are
            // checked inside saveToAlbum. A missing scope definition reports invalidScope, and a
            // refused scope reports authDeny.
            AppletScopeManager appletScopeManager = new AppletScopeManager(getContext(), DomainCrtCache.current.getAppId());
            AppletScopeBean scopeBean = AppletScopeBean.getBean("scope.writePhotosAlbum");
            if (scopeBean == null) {
                CallbackHandlerKt.invalidScope(callback, event);
            } else {
                appletScopeManager.requestScope(scopeBean, new AppletScopeRequestCallback() {
                    @Override
                    public void allow(boolean allow) {
                        if (allow) {
                            saveToAlbum(event, param, callback);
                        } else {
                            CallbackHandlerKt.authDeny(callback, event);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
        // Any non-OK result, including the user backing out of the picker or camera, cancels the
        // call before the request code is looked at. An OK result with any other request code
        // matches no case and is ignored here.
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
            return;
        }

        Uri uri;
        switch (requestCode) {
            case REQUEST_CODE_CHOOSE_VIDEO:
                if (data == null) {
                    callback.onFail();
                    return;
                }

                // The selection may come as ClipData or as a single getData() Uri, so ClipData is
                // checked first.
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    int count = clipData.getItemCount();
                    if (count < 1) {
                        callback.onFail();
                        return;
                    }

                    // Take the first non-null item
                    ClipData.Item item = null;
                    // The loop stops at the first non-null item. If every item is null, item ends
                    // as null and the call fails below.
                    for (int i = 0; i < count; i++) {
                        item = clipData.getItemAt(i);
                        if (item != null) {
                            break;
                        }
                    }

                    if (item == null) {
                        callback.onFail();
                        return;
                    }

                    uri = item.getUri();
                } else {
                    uri = data.getData();
                }

                // Both a Uri and a non-empty file path are required. The path later feeds the
                // temp-file key, the suffix and the copy fallback.
                String filePath = FileUtil.getPathFromUri(activity, uri);
                if (uri == null || TextUtils.isEmpty(filePath)) {
                    callback.onFail();
                    return;
                }

                // Extraction reads and copies the whole file, so it is queued on the worker thread
                // and not run in the result callback.
                FileInfo info = new FileInfo(uri, filePath);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        extractVideoInfo(info, callback);
                    }
                });
                break;
            case REQUEST_CODE_CAPTURE_VIDEO:
                if (pendingFile == null) {
                    callback.onFail();
                    return;
                }

                // pendingFile is read when the task is queued, so a later capture cannot replace it.
                final FileInfo captured = pendingFile;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        extractVideoInfo(captured, callback);
                    }
                });
                break;
        }
    }

    /**
     * Runs on the executor thread. It shows a loading toast on the main thread, copies the video
     * to the mini-app temp folder, and saves a quarter-size cover frame. It then posts either
     * onSuccess with tempFilePath, coverImagePath, duration, size, width and height, or onFail.
     * Either outcome hides the toast.
     */
    private void extractVideoInfo(FileInfo file, ICallback callback) {
        Uri uri = file.getUri();
        String filePath = file.getPath();
        // Checked again because the capture path arrives from pendingFile without the checks the
        // picker path ran.
        if (uri == null || TextUtils.isEmpty(filePath)) {
            callback.onFail();
            return;
        }

        // The page is read once, before anything is posted, so the page that shows the loading
        // toast is the same one that hides it.
        final PageInstance page = ((FinAppHomeActivity) activity).getCurrentPage();
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                JsonObject toast = new JsonObject();
                toast.addProperty("title", "加载中");
                toast.addProperty("image", "loading");
                if (page != null) {
                    page.showCurrentPageToast(true, toast.toString());
                }
            }
        });

        try {
            retriever.setDataSource(activity, uri);
            // The key is the MD5 of "chooseVideo_" plus the source path. Choosing the same path
            // again yields the same temp and cover names, so the earlier copies are overwritten.
            // For example, a source path maps to "tmp_" + md5 + the suffix from
            // FileUtil.getFileSuffix.
            String key = Md5Utils.getMd5("chooseVideo_" + filePath);
            String dst = "tmp_" + key + FileUtil.getFileSuffix(filePath);
            String path = apiContext.getAppConfig().getMiniAppTempPath(activity);
            final File tmpFile = new File(path, dst);
            // Fall back to the original file when copying fails
            String tmpFilePath;
            // From Android Q the source is read through the ContentResolver stream, because direct
            // path access to shared storage is restricted. Older versions copy by path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (FileUtil.copyStreamToFile(resolver.openInputStream(uri), tmpFile.getAbsolutePath())) {
                    tmpFilePath = "finfile://" + dst;
                } else {
                    tmpFilePath = "file:" + filePath;
                }
            } else {
                if (FileUtil.copyFile(filePath, tmpFile.getAbsolutePath())) {
                    tmpFilePath = "finfile://" + dst;
                } else {
                    tmpFilePath = "file:" + filePath;
                }
            }

            // A negative time asks the retriever for any representative frame. A null frame throws
            // on getWidth and ends in the catch as a failure.
            Bitmap bitmap = retriever.getFrameAtTime(-1);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Reported width and height come from the full frame; only the cover is scaled. A
            // 1920x1080 frame gives a 480x270 cover, while the result still reports 1920 and 1080.
            bitmap = Bitmap.createScaledBitmap(bitmap, width / 4, height / 4, false);
            String coverName = "tmp_" + key + ".png";
            final File coverFile = new File(path, coverName);
            // The quality value has no effect for PNG, which is lossless.
            FileUtil.saveBitmap(coverFile, bitmap, Bitmap.CompressFormat.PNG, 50);
            final String coverImagePath = "finfile://" + coverName;

            final JSONObject result = new JSONObject();
            result.put("tempFilePath", tmpFilePath);
            result.put("coverImagePath", coverImagePath);
            // Duration is in milliseconds as the retriever reports it. A missing value makes
            // parseInt throw, so the call fails.
            result.put("duration", Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            // The size is measured on the temp copy, or on the source file when copying failed.
            result.put("size", FileUtil.getFileSize(tmpFilePath.startsWith("finfile://") ? tmpFile.getAbsolutePath() : filePath));
            result.put("width", width);
            result.put("height", height);
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result);
                    if (page != null) {
                        page.hideCurrentPageToast();
                    }
                }
            });
        } catch (Exception e) {
            FinAppTrace.e("VideoModule", "chooseVideo assemble result exception!");
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFail();
                    if (page != null) {
                        page.hideCurrentPageToast();
                    }
                }
            });
        }
    }

    /**
     * Builds the sheet from param.sourceType. Each item's id is its index in that array. Unknown
     * types are skipped but still use up an index, and cancel takes id numItems so it cannot
     * collide. For example, ["camera","album"] gives camera 0, album 1 and cancel 2. The listener
     * matches items by title, not by id.
     */
    private void showSourceSheet(String event, JSONObject param, ICallback callback) {
        if (param == null || JsonUtilsKt.isEmpty(param)) {
            callback.onFail();
            return;
        }

        JSONArray array = param.optJSONArray("sourceType");
        if (array == null) {
            callback.onFail();
            return;
        }

        int numItems = array.length();
        // An empty sourceType array fails at once, without showing a sheet.
        if (numItems < 1) {
            callback.onFail();
            return;
        }

        List<MenuItem> menuItems = new ArrayList<>();
        String type;
        for (int i = 0; i < numItems; i++) {
            type = array.optString(i);
            if ("album".equals(type)) {
                menuItems.add(
                        new BottomSheetMenuItem(
                                getContext(),
                                i,
                                activity.getString(StringRes.album),
                                null
                        )
                );
            } else if ("camera".equals(type)) {
                menuItems.add(
                        new BottomSheetMenuItem(
                                getContext(),
                                i,
                                activity.getString(StringRes.camera),
                                null
                        )
                );
            }
        }

        menuItems.add(
                new BottomSheetMenuItem(
                        getContext(),
                        numItems,
                        activity.getString(StringRes.cancel),
                        null
                )
        );

        // The listener keeps the callback, event and param so the chosen action can report back
        // and read the capture options.
        new BottomSheet.Builder(getContext())
                .setMenuItems(menuItems)
                .setListener(new VideoSourceListener(this, callback, event, param))
                .show();
    }

    private void previewVideo(final JSONObject param, final ICallback callback) {
        if (param == null || JsonUtilsKt.isEmpty(param)) {
            callback.onFail();
            return;
        }

        String url = param.optString("url", "");
        if (TextUtils.isEmpty(url)) {
            FinAppTrace.w("VideoModule", "urls is null");
            callback.onFail();
            return;
        }

        boolean autoplay = param.optBoolean("autoplay", false);

        if (url.startsWith("finfile://")) {
            if (url.startsWith("finfile://usr/")) {
                url = this.apiContext.getAppConfig().getUserDataFileAbsolutePath(activity, url);
            } else if (url.startsWith("finfile://")) {
                url = this.apiContext.getAppConfig().getFinFileAbsolutePath(activity, url);
            }

            if (!new File(url).exists()) {
                FinAppTrace.d("VideoModule", "The url(" + url + ") is not exists.");
                callback.onFail();
                return;
            }
        }

        ArrayList<MediaViewerData> list = new ArrayList<>();
        list.add(new MediaViewerData(MediaViewerActivity.TYPE_VIDEO, url));
        // The list holds exactly one entry, so the start index is 0.
        MediaViewerActivity.Companion.start(activity, list, 0, null, this.apiContext.getAppConfig().getMiniAppStorePath(activity));
        callback.onSuccess(null);
    }

    private void saveToAlbum(String event, JSONObject param, ICallback callback) {
        String[] permissions = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
        };
        PermissionKt.checkPermissions(
                activity,
                permissions,
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        if (param == null || JsonUtilsKt.isEmpty(param)) {
                            callback.onFail();
                            return null;
                        }

                        String filePath = param.optString("filePath");
                        if (TextUtils.isEmpty(filePath)) {
                            callback.onFail();
                            return null;
                        }

                        if (!filePath.startsWith("finfile://")) {
                            callback.onFail();
                            return null;
                        }

                        File file = apiContext.getAppConfig().getLocalFile(activity, filePath);
                        if (!file.exists()) {
                            callback.onFail();
                            return null;
                        }

                        String mimeType = FileUtil.getMimeType(activity, Uri.fromFile(file));
                        if (TextUtils.isEmpty(mimeType) || !mimeType.startsWith("video/")) {
                            callback.onFail();
                            return null;
                        }

                        // The copy goes to the public Downloads folder, which is created when
                        // missing.
                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        // The destination name is the current time in milliseconds plus the source
                        // suffix. Saves made in different milliseconds therefore do not clash.
                        String dest = System.currentTimeMillis() + FileUtil.getFileSuffix(filePath);
                        if (FileUtil.copyToPublicDirectory(activity, file, dir, dest, mimeType)) {
                            callback.onSuccess(null);
                        } else {
                            callback.onFail();
                        }

                        return null;
                    }
                },
                null,
                new Function1<String[], Unit>() {
                    @Override
                    public Unit invoke(String[] strings) {
                        CallbackHandlerKt.unauthorized(callback, event, strings);
                        return null;
                    }
                },
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        CallbackHandlerKt.disableAuthorized(callback, event);
                        return null;
                    }
                }
        );
    }
}
