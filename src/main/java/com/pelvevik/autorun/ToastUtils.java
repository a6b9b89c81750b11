package com.pelvevik.autorun;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts with the application context, so a finishing activity does not hold the toast.
 */
public class ToastUtils {

    public static void show(Context context, String message) {
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
