/*
 * Builds android.app.AlertDialog instances in code for four cases: a spinner with a message, a
 * confirm dialog with one or two buttons, a one-button notice and a single-line text input. The
 * many public names are aliases that funnel into showLoadingDialog, showDialog and
 * showInputDialogWithText. Each of these first checks canShow and returns null when no dialog can
 * be shown, so callers must handle a null result. Button clicks go to the callback interfaces,
 * whose default methods chain down to a dismiss, so a callback only needs to override the one
 * method it cares about.
 */
package com.pelvevik.autorun.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevik.autorun.R;

/**
 * 对话框工具，基于 android.app.AlertDialog。
 * <p>
 * 两个按钮的对话框：右边（确定）按钮调用 {@link DialogCallback#onConfirm}，左边（取消）按钮调用
 * {@link DialogCallback#onCancel}。按钮点击后对话框不会自动关闭，由回调决定是否 dismiss；
 * 回调没有实现的方法默认关闭对话框。
 */
public class DialogUtils {

    /**
     * 两个按钮的回调。确定一侧依次为 onConfirm / onPositive / onPositiveClick / onRightClick，
     * 取消一侧依次为 onCancel / onNegative / onNegativeClick / onLeftClick，实现其中一对即可。
     */
    public interface DialogCallback {
        /**
         * Default chain for the right button is onConfirm, onPositive, onPositiveClick, then
         * onRightClick, which dismisses. Overriding any link cuts the chain there, so that
         * override must dismiss the dialog itself if it should close.
         */
        default void onConfirm(View v, AlertDialog dialog) {
            onPositive(v, dialog);
        }

        default void onPositive(View v, AlertDialog dialog) {
            onPositiveClick(v, dialog);
        }

        default void onPositiveClick(View v, AlertDialog dialog) {
            onRightClick(v, dialog);
        }

        default void onRightClick(View v, AlertDialog dialog) {
            dismissDialog(dialog);
        }

        /**
         * Left-button chain, built the same way: onCancel, onNegative, onNegativeClick, then
         * onLeftClick, which dismisses.
         */
        default void onCancel(View v, AlertDialog dialog) {
            onNegative(v, dialog);
        }

        default void onNegative(View v, AlertDialog dialog) {
            onNegativeClick(v, dialog);
        }

        default void onNegativeClick(View v, AlertDialog dialog) {
            onLeftClick(v, dialog);
        }

        default void onLeftClick(View v, AlertDialog dialog) {
            dismissDialog(dialog);
        }
    }

    /**
     * 单个按钮的回调，实现 onConfirm 或 onClick 之一。
     */
    public interface DialogClickListener extends DialogCallback {
        /**
         * Sends the right button to onClick instead of onPositive. The dialogs built by
         * showInfoDialog have no left button, so the cancel chain is not reached there.
         */
        @Override
        default void onConfirm(View v, AlertDialog dialog) {
            onClick(v, dialog);
        }

        default void onClick(View v, AlertDialog dialog) {
            dismissDialog(dialog);
        }
    }

    public interface NoticeCallback extends DialogClickListener {
    }

    /**
     * 输入框对话框的回调，onConfirm 带输入的文字。
     */
    public interface DialogInputCallback {
        /**
         * text is the EditText content with surrounding whitespace trimmed. Neither method has a
         * default, so the implementation decides when to dismiss.
         */
        void onConfirm(View v, AlertDialog dialog, String text);

        void onCancel(View v, AlertDialog dialog);
    }

    public interface ZDialogInputCallback extends DialogInputCallback {
    }

    /**
     * False for a null context or for an Activity that NetworkUtils.isActivityFinished reports as
     * finished; every show method then returns null without building anything.
     */
    private static boolean canShow(Context context) {
        return context != null && !(context instanceof Activity && NetworkUtils.isActivityFinished((Activity) context));
    }

    /**
     * Resource id 0 maps to null, and that null matters downstream. A null title or message is
     * left out, a null positive label falls back to the system OK text, and a null negative label
     * removes the left button.
     */
    private static CharSequence text(Context context, int resId) {
        return resId != 0 ? context.getText(resId) : null;
    }

    private static String str(Context context, int resId) {
        CharSequence s = text(context, resId);
        return s != null ? s.toString() : null;
    }

    private static int dp(Context context, int dp) {
        return DensityUtils.dp2px(context, dp);
    }

    /**
     * No-op for null or for a dialog that is not showing; any exception from dismiss is logged and
     * dropped, so callers never see it.
     */
    public static void dismissDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Logger.error("DialogUtils", e);
        }
    }

    public static void dismiss(Dialog dialog) {
        dismissDialog(dialog);
    }

    // ---------------- 加载中 ----------------

    /**
     * 显示一个转圈的等待框，返回它以便之后 dismiss。
     */
    public static AlertDialog showLoadingDialog(Context context, int msgId) {
        if (!canShow(context)) {
            return null;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(dp(context, 24), dp(context, 20), dp(context, 24), dp(context, 20));
        // A ProgressBar built from a plain context is the default indeterminate spinner.
        layout.addView(new ProgressBar(context));
        TextView textView = new TextView(context);
        textView.setPadding(dp(context, 16), 0, 0, 0);
        // msgId 0 gives null text, so only the spinner is visible.
        textView.setText(text(context, msgId));
        layout.addView(textView);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).create();
        // Only outside touches are blocked; the dialog's cancelable flag is left as the builder
        // default.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public static AlertDialog showLoadingDialog(Context context) {
        // Uses the app's please_wait string as the message.
        return showLoadingDialog(context, R.string.please_wait);
    }

    public static AlertDialog showProgressDialog(Context context, int msgId) {
        return showLoadingDialog(context, msgId);
    }

    public static AlertDialog showLoading(Context context, int msgId) {
        return showLoadingDialog(context, msgId);
    }

    public static AlertDialog showWaitDialog(Context context, int msgId) {
        return showLoadingDialog(context, msgId);
    }

    public static AlertDialog showWaitingDialog(Context context, int msgId) {
        return showLoadingDialog(context, msgId);
    }

    public static AlertDialog showProgress(Context context, int msgId) {
        return showLoadingDialog(context, msgId);
    }

    public static AlertDialog createProgressDialog(Context context, int msgId) {
        return showLoadingDialog(context, msgId);
    }

    // ---------------- 提示与确认 ----------------

    /**
     * 显示对话框。negativeText 为 null 时只有一个按钮；callback 为 null 时按钮只关闭对话框。
     */
    private static AlertDialog showDialog(Context context, CharSequence title, CharSequence message, View view,
            CharSequence positiveText, CharSequence negativeText, final DialogCallback callback) {
        if (!canShow(context)) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null or empty title or message is left out of the dialog.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if (view != null) {
            builder.setView(view);
        }
        // The positive button always exists; its listener is null here because the real handler is
        // set after show.
        builder.setPositiveButton(positiveText != null ? positiveText : context.getText(android.R.string.ok), null);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, null);
        }
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the button only once the dialog is shown, hence this order. Replacing
        // the button's own OnClickListener bypasses AlertDialog's click handling, so the dialog
        // stays open until the callback, or the null-callback branch, dismisses it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback, the right button just closes the dialog.
                if (callback != null) {
                    callback.onConfirm(v, dialog);
                } else {
                    dismissDialog(dialog);
                }
            }
        });
        // The left button exists only when negativeText was non-null, so getButton is called only
        // then.
        if (negativeText != null) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onCancel(v, dialog);
                    } else {
                        dismissDialog(dialog);
                    }
                }
            });
        }
        return dialog;
    }

    /**
     * 标题、内容，右边按钮 positiveText，左边按钮 negativeText。
     */
    private static AlertDialog showConfirmDialog(Context context, CharSequence title, CharSequence message,
            CharSequence positiveText, CharSequence negativeText, DialogCallback callback) {
        return showDialog(context, title, message, null, positiveText, negativeText, callback);
    }

    public static AlertDialog showConfirmDialog(Context context, String title, String message, DialogCallback callback) {
        // Two-button form with the system OK and Cancel labels; a null title is omitted.
        return showConfirmDialog(context, title, message, context.getText(android.R.string.ok),
                context.getText(android.R.string.cancel), callback);
    }

    public static AlertDialog showConfirmDialog(Context context, String message, DialogCallback callback) {
        return showConfirmDialog(context, null, message, callback);
    }

    /**
     * msgId 0 gives a null message, leaving a dialog with only its buttons.
     */
    public static AlertDialog showConfirmDialog(Context context, int msgId, DialogCallback callback) {
        return showConfirmDialog(context, null, str(context, msgId), callback);
    }

    public static AlertDialog showConfirmDialog(Context context, int titleId, String message, DialogCallback callback) {
        return showConfirmDialog(context, str(context, titleId), message, callback);
    }

    public static AlertDialog showConfirmDialog(Context context, int titleId, int msgId, DialogCallback callback) {
        return showConfirmDialog(context, titleId, str(context, msgId), callback);
    }

    /**
     * 内容 msgId，右边按钮 positiveId，左边按钮 negativeId。
     */
    public static AlertDialog showConfirmDialog(Context context, int msgId, int positiveId, int negativeId,
            DialogCallback callback) {
        // negativeId 0 yields a null label and so a one-button dialog; positiveId 0 falls back to
        // the OK label.
        return showConfirmDialog(context, null, text(context, msgId), text(context, positiveId),
                text(context, negativeId), callback);
    }

    /**
     * 内容 message，左边按钮 negativeText，右边按钮 positiveText。
     */
    public static AlertDialog showConfirmDialog(Context context, String message, String negativeText,
            String positiveText, DialogCallback callback) {
        // The parameters list the negative label before the positive one; here they are swapped
        // into the private method's positive-then-negative order.
        return showConfirmDialog(context, null, message, positiveText, negativeText, callback);
    }

    public static AlertDialog showConfirmDialog(Context context, String title, String message, int positiveId,
            int negativeId, DialogCallback callback) {
        return showConfirmDialog(context, title, message, text(context, positiveId), text(context, negativeId),
                callback);
    }

    public static AlertDialog createConfirmDialog(Context context, int titleId, int msgId, int positiveId,
            int negativeId, DialogCallback callback) {
        // Shows the dialog at once, like the other entry points; any id of 0 becomes null, with
        // the effects described at text.
        return showConfirmDialog(context, text(context, titleId), text(context, msgId), text(context, positiveId),
                text(context, negativeId), callback);
    }

    public static AlertDialog showChoiceDialog(Context context, String message, String negativeText,
            String positiveText, DialogCallback callback) {
        return showConfirmDialog(context, message, negativeText, positiveText, callback);
    }

    public static AlertDialog showConfirm(Context context, int titleId, int msgId, DialogCallback callback) {
        return showConfirmDialog(context, titleId, msgId, callback);
    }

    public static AlertDialog showMessageConfirm(Context context, int msgId, DialogCallback callback) {
        return showConfirmDialog(context, msgId, callback);
    }

    /**
     * 内容 msgId，左边按钮 leftId，右边按钮 rightId。
     */
    public static AlertDialog showConfirmWithButtons(Context context, int msgId, int leftId, int rightId,
            DialogCallback callback) {
        // leftId becomes the negative button and rightId the positive one.
        return showConfirmDialog(context, null, text(context, msgId), text(context, rightId), text(context, leftId),
                callback);
    }

    public static AlertDialog showTipDialog(Context context, int msgId, int leftId, int rightId,
            DialogCallback callback) {
        return showConfirmWithButtons(context, msgId, leftId, rightId, callback);
    }

    public static AlertDialog showUseDialog(Context context, String title, String message, DialogCallback callback) {
        return showConfirmDialog(context, title, message, callback);
    }

    public static AlertDialog showMessageDialog(Context context, String title, String message,
            DialogCallback callback) {
        return showConfirmDialog(context, title, message, callback);
    }

    // ---------------- 单个按钮 ----------------

    public static AlertDialog showInfoDialog(Context context, String title, String message,
            DialogClickListener listener) {
        // A null positive label gives the system OK text and a null negative label gives no left
        // button, so this is always a single-button dialog.
        return showDialog(context, title, message, null, null, null, listener);
    }

    public static AlertDialog showNoticeDialog(Context context, String title, String message,
            DialogClickListener listener) {
        return showInfoDialog(context, title, message, listener);
    }

    public static AlertDialog showTipsDialog(Context context, int titleId, int msgId, DialogClickListener listener) {
        // Id 0 for the title or message omits that part.
        return showInfoDialog(context, str(context, titleId), str(context, msgId),
                listener);
    }

    public static AlertDialog showNotice(Context context, int titleId, int msgId, DialogClickListener listener) {
        return showTipsDialog(context, titleId, msgId, listener);
    }

    public static AlertDialog showMessageDialog(Context context, String message, DialogClickListener listener) {
        // No title and a single OK button.
        return showInfoDialog(context, null, message, listener);
    }

    public static AlertDialog showTipDialog(Context context, String message, DialogClickListener listener) {
        return showMessageDialog(context, message, listener);
    }

    public static AlertDialog showMessage(Context context, String message, DialogClickListener listener) {
        return showMessageDialog(context, message, listener);
    }

    public static AlertDialog showSuccessDialog(Context context, String message, DialogClickListener listener) {
        return showMessageDialog(context, message, listener);
    }

    public static AlertDialog showAlertDialog(Context context, String message, DialogClickListener listener) {
        return showMessageDialog(context, message, listener);
    }

    // ---------------- 输入框 ----------------

    /**
     * 带输入框的对话框，text 为预填文字，hint 为提示文字。确定时把输入的文字交给回调。
     */
    public static AlertDialog showInputDialogWithText(Context context, String title, String text, String hint,
            final DialogInputCallback callback) {
        // Returns null before building the EditText when canShow fails.
        if (!canShow(context)) {
            return null;
        }
        final EditText editText = new EditText(context);
        editText.setSingleLine(true);
        if (hint != null) {
            editText.setHint(hint);
        }
        // Prefilled text puts the cursor at its end; null or empty text leaves the field blank,
        // showing only the hint.
        if (!TextUtils.isEmpty(text)) {
            editText.setText(text);
            editText.setSelection(text.length());
        }
        LinearLayout layout = new LinearLayout(context);
        // Side and top padding only.
        layout.setPadding(dp(context, 20), dp(context, 8), dp(context, 20), 0);
        layout.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Adapts DialogInputCallback to the two-button DialogCallback; with a null callback, both
        // buttons just dismiss.
        return showDialog(context, title, null, layout, context.getText(android.R.string.ok),
                context.getText(android.R.string.cancel), new DialogCallback() {
                    @Override
                    public void onConfirm(View v, AlertDialog dialog) {
                        if (callback != null) {
                            // The text is read at click time and trimmed, e.g. "  abc " arrives as
                            // "abc".
                            callback.onConfirm(v, dialog, editText.getText().toString().trim());
                        } else {
                            dismissDialog(dialog);
                        }
                    }

                    @Override
                    public void onCancel(View v, AlertDialog dialog) {
                        if (callback != null) {
                            callback.onCancel(v, dialog);
                        } else {
                            dismissDialog(dialog);
                        }
                    }
                });
    }

    public static AlertDialog showInputDialog(Context context, String title, String text,
            DialogInputCallback callback) {
        // No hint is set on this path.
        return showInputDialogWithText(context, title, text, null, callback);
    }

    public static AlertDialog showInputDialog(Context context, String text, DialogInputCallback callback) {
        return showInputDialog(context, null, text, callback);
    }

    public static AlertDialog showEditDialog(Context context, String title, String text,
            DialogInputCallback callback) {
        return showInputDialog(context, title, text, callback);
    }
}
