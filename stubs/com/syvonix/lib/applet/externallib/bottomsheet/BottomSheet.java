// Stand-in for the bundled bottom-sheet library (not served by any registry here): a dialog at
// the bottom of the screen listing menu items, one row each; a tap on a row reports the item and
// closes the sheet.
package com.syvonix.lib.applet.externallib.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BottomSheet extends Dialog {
    public static final int DISMISS_EVENT_MANUAL = 0;
    public static final int DISMISS_EVENT_ITEM_SELECTED = 1;

    private final BottomSheetListener listener;
    private int dismissEvent = DISMISS_EVENT_MANUAL;

    private BottomSheet(Context context, List<MenuItem> menuItems, BottomSheetListener listener) {
        super(context);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        for (final MenuItem item : menuItems) {
            if (!item.isVisible()) {
                continue;
            }
            TextView row = new TextView(context);
            // Rows here show only the title and never draw the item's icon, unlike the library,
            // whose rows show it.
            row.setText(item.getTitle());
            row.setTextColor(Color.BLACK);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER);
            row.setPadding(padding, padding, padding, padding);
            row.setEnabled(item.isEnabled());
            row.setOnClickListener(v -> select(item));
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(list);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setCanceledOnTouchOutside(true);
        setOnShowListener(d -> {
            if (this.listener != null) {
                this.listener.onSheetShown(this, null);
            }
        });
        setOnDismissListener(d -> {
            if (this.listener != null) {
                this.listener.onSheetDismissed(this, null, dismissEvent);
            }
        });
    }

    private void select(MenuItem item) {
        dismissEvent = DISMISS_EVENT_ITEM_SELECTED;
        if (listener != null) {
            listener.onSheetItemSelected(this, item, null);
        }
        dismiss();
    }

    public static class Builder {
        private final Context context;
        private final List<MenuItem> menuItems = new ArrayList<>();
        private BottomSheetListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMenuItems(List<? extends MenuItem> items) {
            menuItems.clear();
            menuItems.addAll(items);
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public BottomSheet show() {
            BottomSheet sheet = new BottomSheet(context, menuItems, listener);
            sheet.show();
            return sheet;
        }
    }
}
