/*
 * Serves two applet UI requests, showModal and showActionSheet, reading their options from a
 * JSONObject and answering through an ICallback. invoke routes by event name to one of two private
 * methods. The action sheet builds one menu item per non-empty itemList entry plus a cancel entry,
 * and reports either the tapped index or a cancel. The modal reuses one ModalDialog kept in a
 * field, reconfigures it on each call, and reports which button was pressed along with any typed
 * text.
 */
package com.syvonix.lib.applet.api.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;

import com.syvonix.lib.applet.StringRes;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener;
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.widget.ModalDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogApi extends BaseApi {
    /**
     * Created on the first showModal call and kept for later ones, so each call overwrites the
     * title, content and buttons instead of starting from a fresh dialog.
     */
    private ModalDialog dialog;

    public DialogApi(Context context) {
        super(context);
    }

    @Override
    public String[] apis() {
        // These are the event names that invoke accepts; invoke compares against the same
        // literals.
        return new String[]{"showModal", "showActionSheet"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        FinAppTrace.d("DialogModule", "invoke(" + event + ") param=" + param);
        // Any other event is ignored, and the callback is never called.
        if ("showModal".equals(event)) {
            showModal(param, callback);
        } else if ("showActionSheet".equals(event)) {
            showActionSheet(param, callback);
        }
    }

    private void showActionSheet(JSONObject param, final ICallback callback) {
        final Context context = getContext();
        final List<BottomSheetMenuItem> menuItems = new ArrayList<>();
        // optJSONArray gives null for a missing or non-array value. In that case no items are
        // built, menuItems stays empty, and neither a sheet nor a callback follows.
        JSONArray itemList = param.optJSONArray("itemList");
        // optString returns an empty string when the key is absent, and the isEmpty check below
        // treats that as no color.
        String itemColor = param.optString("itemColor");
        if (itemList != null) {
            int size = itemList.length();
            for (int i = 0; i < size; ++i) {
                String item = itemList.optString(i);
                // An empty entry is skipped, but i still advances, so ids keep their itemList
                // positions. For ["A", "", "C"] the items get ids 0 and 2, and cancel gets 3.
                if (!TextUtils.isEmpty(item)) {
                    SpannableString spannableString = new SpannableString(item);
                    if (!itemColor.isEmpty()) {
                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // parse, and nothing here catches it.
                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor(itemColor));
                        spannableString.setSpan(colorSpan, 0, item.length(), 0);
                    }
                    BottomSheetMenuItem menuItem = new BottomSheetMenuItem(context, i, spannableString, null);
                    menuItems.add(menuItem);
                }
            }

            // The last entry is the cancel item, with the id one past every position in itemList
            BottomSheetMenuItem menuItem = new BottomSheetMenuItem(context, size, context.getString(StringRes.cancel), null);
            // This is added even when every entry was empty, so a non-null itemList always yields
            // a sheet with at least this item.
            menuItems.add(menuItem);
        }

        if (!menuItems.isEmpty()) {

            BottomSheetListener listener = new BottomSheetListener() {

                // Each call creates its own listener, so this flag belongs to one sheet. It stops
                // the dismissal callback from also reporting a cancel after a real selection.
                private boolean selected;

                @Override
                public void onSheetShown(BottomSheet bottomSheet, Object object) {
                }

                @Override
                public void onSheetItemSelected(BottomSheet bottomSheet, MenuItem menuItem, Object object) {
                    JSONObject result = new JSONObject();
                    // The cancel item's id equals itemList's length. Tapping it sends nothing
                    // here and leaves onSheetDismissed to call onCancel.
                    if (menuItem.getItemId() != itemList.length()) {
                        // Because of the id scheme above, this is the entry's original itemList
                        // position.
                        int tapIndex = menuItem.getItemId();
                        // put with a non-null literal key and an int value does not throw, so the
                        // catch is not reached in practice.
                        try {
                            result.put("tapIndex", tapIndex);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        selected = true;
                        callback.onSuccess(result);
                    }
                }

                @Override
                public void onSheetDismissed(BottomSheet bottomSheet, Object object, int dismissEvent) {
                    // Any dismissal without a prior real selection reports onCancel, including a
                    // tap on the cancel item.
                    if (!selected) {
                        callback.onCancel();
                    }
                }
            };

            new BottomSheet.Builder(context)
                    .setMenuItems(menuItems)
                    .setListener(listener)
                    .show();
        }
    }

    /**
     * Options are read with defaults: showCancel is true, cancel is black, confirm is #3CC51F, and
     * button labels come from StringRes. A missing title, content, placeholderText or editable
     * becomes an empty string or false.
     */
    private void showModal(JSONObject param, final ICallback callback) {
        String title = param.optString("title");
        String content = param.optString("content");
        String placeHolder = param.optString("placeholderText");
        boolean showInput = param.optBoolean("editable");
        boolean showCancel = param.optBoolean("showCancel", true);
        String cancelText = param.optString("cancelText", getContext().getString(StringRes.cancel));
        String cancelColor = param.optString("cancelColor", "#000000");
        String confirmText = param.optString("confirmText", getContext().getString(StringRes.confirm));
        String confirmColor = param.optString("confirmColor", "#3CC51F");
        if (dialog == null) {
            dialog = new ModalDialog(getContext());
            // These settings are applied only at creation; since the dialog is reused, later calls
            // keep them.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.setTitle(title);
        dialog.setContent(content, showInput, placeHolder);
        if (showCancel) {
            dialog.setCancelColor(cancelColor);
            dialog.setCancelButton(cancelText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel answers through onSuccess, not onCancel, with confirm false and
                    // cancel true. onCancel is used only by the action sheet's dismissal.
                    JSONObject result = new JSONObject();
                    try {
                        result.put("confirm", false);
                        result.put("cancel", true);
                    } catch (JSONException ignore) {
                    }
                    callback.onSuccess(result);
                }
            });
        } else {
            dialog.hideCancelButton();
        }
        dialog.setConfirmColor(confirmColor);
        dialog.setConfirmButton(confirmText, new ModalDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String content, boolean inputVisible) {
                JSONObject result = new JSONObject();
                try {
                    result.put("confirm", true);
                    // content is added only when the input field was visible, so a non-editable
                    // modal reports just confirm and cancel.
                    if (inputVisible) {
                        result.put("content", content);
                    }
                    result.put("cancel", false);
                } catch (JSONException ignore) {
                }
                callback.onSuccess(result);
            }
        });

        dialog.show();
    }
}
