// Stand-in for the bundled bottom-sheet library (not served by any registry here): what a
// BottomSheet tells its owner.
package com.syvonix.lib.applet.externallib.bottomsheet;

import android.view.MenuItem;

public interface BottomSheetListener {
    void onSheetShown(BottomSheet bottomSheet, Object object);

    void onSheetItemSelected(BottomSheet bottomSheet, MenuItem menuItem, Object object);

    /**
     * @param dismissEvent BottomSheet.DISMISS_EVENT_ITEM_SELECTED after a tap on an item,
     *                     BottomSheet.DISMISS_EVENT_MANUAL otherwise (back, outside touch, dismiss()).
     */
    void onSheetDismissed(BottomSheet bottomSheet, Object object, int dismissEvent);
}
