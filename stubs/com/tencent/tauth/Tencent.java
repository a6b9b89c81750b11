// Stand-in for com.tencent.tauth.Tencent of the QQ open SDK (not served). There is no QQ client to hand a share to
// here, so shareToQQ reports an error to its listener, and a share result that comes back reports a cancel or an error.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.open.utils.ThreadManager;

public class Tencent {

    // Request codes of the QQ and Qzone share pages
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;

    public static final int ERROR_UNKNOWN = -6;
    public static final int ERROR_QQ_NOT_INSTALLED = -15;

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final Context context;

    private Tencent(String appId, Context context) {
        this.context = context.getApplicationContext();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    // Shares params (title, summary, targetUrl, imageUrl, ...) to QQ; the outcome goes to listener on the main thread.
    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        final UiError error;
        if (!isQQInstalled()) {
            error = new UiError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed", "");
        } else {
            error = new UiError(ERROR_UNKNOWN, "QQ share is not available in this build", "");
        }
        if (listener != null) {
            ThreadManager.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(error);
                }
            });
        }
    }

    private boolean isQQInstalled() {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Hands the result of a QQ share page to listener; true when requestCode was a share's.
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
            return false;
        }
        if (listener != null) {
            if (resultCode == Activity.RESULT_CANCELED || data == null) {
                listener.onCancel();
            } else {
                listener.onError(new UiError(ERROR_UNKNOWN, "unknown share result", String.valueOf(resultCode)));
            }
        }
        return true;
    }

}
