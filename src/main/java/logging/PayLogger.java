package logging;

import android.util.Log;

/**
 * Log of the pay flow (order requests, pay results). MainActivity turns it off for release.
 */
public class PayLogger {

    private static final String TAG = "PayLogger";

    private static boolean enabled = true;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void log(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

}
