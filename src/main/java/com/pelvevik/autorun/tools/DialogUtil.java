/*
 * Older entry point kept as a thin layer: its callback type is a DialogUtils.DialogCallback, so
 * calls pass straight to DialogUtils.showConfirmDialog.
 */
package com.pelvevik.autorun.tools;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 旧的对话框入口，转给 DialogUtils。
 */
public class DialogUtil {

    public interface DialogCallback extends DialogUtils.DialogCallback {
    }

    public static AlertDialog showConfirmDialog(Context context, String message, DialogCallback callback) {
        return DialogUtils.showConfirmDialog(context, message, callback);
    }
}
