/*
 * Confirms a delete chosen from a row's popup menu: either button closes the dialog when one is
 * given, and confirming then calls the fragment's deleteItem with the device and adapter position
 * held by the MenuItemClickListener that created this listener.
 */
package com.pelvevik.autorun.frp.fragment;

import android.app.AlertDialog;
import android.view.View;

import com.pelvevik.autorun.tools.DialogUtils;

class MenuConfirmListener implements DialogUtils.DialogCallback {
    final MenuItemClickListener listener;

    MenuConfirmListener(MenuItemClickListener l) {
        this.listener = l;
    }

    @Override // com.pelvevik.autorun.tools.DialogUtils.DialogCallback
    public void onCancel(View view, AlertDialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override // com.pelvevik.autorun.tools.DialogUtils.DialogCallback
    public void onConfirm(View v, AlertDialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
        this.listener.fragment.deleteItem(this.listener.device, this.listener.devicePosition);
    }
}
